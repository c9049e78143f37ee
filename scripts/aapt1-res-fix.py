"""Rewrites a copy of an AAR's res/ into what aapt 1 accepts (see ../shared/README.md):
<id name> items, repeated attrs in one declare-styleable, formats on android: attrs, and
@id/ references outside values/."""
import os
import re
import sys

root = sys.argv[1]
for folder in os.listdir(root):
    for name in os.listdir(os.path.join(root, folder)):
        if not name.endswith('.xml'):
            continue
        path = os.path.join(root, folder, name)
        with open(path, encoding='utf-8') as f:
            text = f.read()
        new = text
        if folder.startswith('values'):
            new = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'(<attr\s+)format="[^"]*"\s+(name="android:[^"]*")', r'\1\2', new)
            new = re.sub(r'(<attr\s+name="android:[^"]*")\s+format="[^"]*"', r'\1', new)

            def dedupe(match):
                seen = set()
                out = []
                for line in match.group(0).split('\n'):
                    m = re.match(r'\s*<attr\s+name="([^"]+)"\s*/>\s*$', line)
                    if m:
                        if m.group(1) in seen:
                            continue
                        seen.add(m.group(1))
                    out.append(line)
                return '\n'.join(out)
            new = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', dedupe, new, flags=re.S)
        else:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(new)
