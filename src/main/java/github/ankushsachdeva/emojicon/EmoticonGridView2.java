/*
 * Shows a fragment listing four fixed greeting phrases; tapping a row shows a toast naming the
 * selected phrase.
 */
package github.ankushsachdeva.emojicon;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavia.stars.R;

public class EmoticonGridView2 extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater,final ViewGroup container,Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view is inflated with container as parent for its layout parameters but not
		// attached, because the fragment system adds the returned view itself.
		View rootView = inflater.inflate(R.layout.style_picker, container, false);
		
		ListView listView = rootView.findViewById(R.id.style_picker_listview);
		String[] args = new String[] { "Whats up?","Best wishes","Happy Birthday","Have a great day" };
		// Each simple_list_item_1 row is a single TextView, which lets the click handler cast the
		// clicked view to TextView to read its text.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(container.getContext(),android.R.layout.simple_list_item_1,args);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view,
		        int position, long id) {
		              Toast.makeText(view.getContext(), "You selected : " + ((TextView)view).getText()  , Toast.LENGTH_SHORT).show();
		    }

		  });
	
		return rootView;
		
	}
	
}
