package com.evtavia.stars.entities;

import com.evtavia.stars.R;
import com.evtavia.stars.xmpp.chatstate.ChatState;
import com.evtavia.stars.xmpp.jid.InvalidJidException;
import com.evtavia.stars.xmpp.jid.Jid;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The members of a group conversation, keyed by bare JID, and the user's own standing in it.
 */
public class MucOptions {

    public enum Affiliation {
        OWNER(R.string.affiliation_owner),
        ADMIN(R.string.affiliation_admin),
        MEMBER(R.string.affiliation_member),
        OUTCAST(R.string.affiliation_outcast),
        NONE(R.string.affiliation_none);

        private final int resId;

        Affiliation(int resId) {
            this.resId = resId;
        }

        public int getResId() {
            return resId;
        }
    }

    public enum Role {
        PARTICIPANT(R.string.role_participant),
        NONE(R.string.role_none);

        private final int resId;

        Role(int resId) {
            this.resId = resId;
        }

        public int getResId() {
            return resId;
        }
    }

    public class User {
        private final Jid jid;
        private String name;
        private Affiliation affiliation = Affiliation.NONE;
        private Role role = Role.NONE;
        private boolean selected;
        private ChatState chatState;

        User(Jid jid) {
            this.jid = jid;
        }

        public Jid getJid() {
            return jid;
        }

        /**
         * The name the server lists, else the JID's localpart.
         */
        public String getName() {
            return name != null && !name.isEmpty() ? name : jid.getLocalpart();
        }

        public Affiliation getAffiliation() {
            return affiliation;
        }

        public Role getRole() {
            return role;
        }

        /**
         * The member's roster entry, or null when the user has none.
         */
        public Contact getContact() {
            for (Contact contact : conversation.getAccount().getRoster().getContacts()) {
                if (contact.getJid().toBareJid().equals(jid.toBareJid())) {
                    return contact;
                }
            }
            return null;
        }

        public long getPgpKeyId() {
            Contact contact = getContact();
            return contact == null ? 0 : contact.getPgpKeyId();
        }

        /**
         * The user's tie to this member: -1 no contact, 0 the member asked to be added, 1 the
         * user asked, 3 friends.
         */
        public int getRelation() {
            Contact contact = getContact();
            if (contact == null) {
                return -1;
            }
            if (contact.getOption(Contact.Options.PENDING_SUBSCRIPTION)) {
                return 0;
            }
            if (contact.getOption(Contact.Options.ASKING)) {
                return 1;
            }
            return 3;
        }

        /**
         * The state the member's last chat state notification reported, or null.
         */
        public void setChatState(ChatState chatState) {
            this.chatState = chatState;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    private final Conversation conversation;
    private final Map<String, User> users = new LinkedHashMap<>();
    private User self;
    private String subject;
    private boolean removed;
    private boolean membersOnly;

    public MucOptions(Conversation conversation) {
        this.conversation = conversation;
    }

    public Conversation getConversation() {
        return conversation;
    }

    /**
     * The user's own entry, as listed by the server, or a bare one before that.
     */
    public User getSelf() {
        Jid own = conversation.getAccount().getJid().toBareJid();
        synchronized (users) {
            User listed = users.get(own.toString());
            if (listed != null) {
                return listed;
            }
        }
        if (self == null) {
            self = new User(own);
        }
        return self;
    }

    public Collection<User> getUsers() {
        synchronized (users) {
            return new ArrayList<>(users.values());
        }
    }

    /**
     * Up to max members other than the user whose last chat state is the given one.
     */
    public List<User> getUsersWithChatState(ChatState state, int max) {
        Jid own = conversation.getAccount().getJid().toBareJid();
        List<User> result = new ArrayList<>();
        synchronized (users) {
            for (User user : users.values()) {
                if (result.size() == max) {
                    break;
                }
                if (user.chatState == state && !user.jid.equals(own)) {
                    result.add(user);
                }
            }
        }
        return result;
    }

    /**
     * Merges the server's member list, [{"jid", "name", "affiliation"}, ...]; affiliation is
     * owner, admin, member, outcast or none (member when absent). Listed members take the
     * participant role.
     */
    public void add_to_user_list(JsonArray members) {
        synchronized (users) {
            for (JsonElement element : members) {
                JsonObject member = element.getAsJsonObject();
                Jid jid;
                try {
                    jid = Jid.fromString(member.get("jid").getAsString()).toBareJid();
                } catch (InvalidJidException e) {
                    continue;
                }
                User user = users.get(jid.toString());
                if (user == null) {
                    user = new User(jid);
                    users.put(jid.toString(), user);
                }
                if (member.has("name") && !member.get("name").isJsonNull()) {
                    user.name = member.get("name").getAsString();
                }
                user.affiliation = member.has("affiliation") && !member.get("affiliation").isJsonNull()
                        ? Affiliation.valueOf(member.get("affiliation").getAsString().toUpperCase(Locale.ROOT))
                        : Affiliation.MEMBER;
                user.role = Role.PARTICIPANT;
            }
        }
    }

    /**
     * Adds or updates the member with this bare JID, as a room presence reports it.
     */
    public void updateUser(Jid bareJid, Affiliation affiliation, Role role) {
        synchronized (users) {
            User user = users.get(bareJid.toString());
            if (user == null) {
                user = new User(bareJid);
                users.put(bareJid.toString(), user);
            }
            user.affiliation = affiliation;
            user.role = role;
        }
    }

    /**
     * Drops the member with this bare JID; dropping the user's own JID marks the user removed.
     */
    public void deleteUser(String bareJid) {
        synchronized (users) {
            users.remove(bareJid);
        }
        if (bareJid.equals(conversation.getAccount().getJid().toBareJid().toString())) {
            removed = true;
        }
    }

    public boolean get_is_removed() {
        return removed;
    }

    /**
     * The user is in the room while they hold a role in it.
     */
    public boolean online() {
        return getSelf().getRole() != Role.NONE;
    }

    public boolean canInvite() {
        Affiliation affiliation = getSelf().getAffiliation();
        return affiliation == Affiliation.OWNER || affiliation == Affiliation.ADMIN;
    }

    public boolean canDelete() {
        return getSelf().getAffiliation() == Affiliation.OWNER;
    }

    /**
     * Whether the room admits listed members only, as its configuration says; then a member is
     * removed by taking away the membership rather than by a ban.
     */
    public boolean membersOnly() {
        return membersOnly;
    }

    public void setMembersOnly(boolean membersOnly) {
        this.membersOnly = membersOnly;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
