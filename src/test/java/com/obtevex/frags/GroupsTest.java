/*
 * Covers creating, validating, editing and deleting contact groups from the settings tab. Before
 * each test the device user is logged in and becomes a friend of two server users by sharing one
 * of their events, so the contact search has two names to suggest. The helpers fill the group
 * name, type into the contact field and idle so the suggestion list updates. They then tap the
 * single suggestion to add a chip and save. Results are read back from DatabaseHandler and from
 * the screens' group lists.
 */
package com.obtevex.frags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevex.AppTestCase;
import com.obtevex.act.R;
import com.obtevex.beans.Group;
import com.obtevex.utils.DatabaseHandler;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Groups built from the friends the server lists (users who share an event with you). */
public class GroupsTest extends AppTestCase {
    StubServer.User bob, carl;

    @Before
    public void friends() throws Exception { // Ann shares Bob's event with Carl: both are her friends
        StubServer.User ann = logIn("Ann", "111");
        bob = server.login("Bob", "222", "");
        carl = server.login("Carl", "333", "");
        call(bob, "createEvent", "name", "Party", "code", "Party@1", "friend", ann.id + "," + carl.id);
    }

    @Test
    public void savesAGroupOfAFriendFromTheSettingsTab() {
        CreateGroupFrag frag = groupWithBob();
        assertEquals("Group added successfully.", ShadowToast.getTextOfLatestToast());
        assertGroup("Family", bob.id);
        // The saved group also heads the screen's own group list.
        assertEquals("Family", text(first(find(frag, R.id.groups_lv)), R.id.name_tv));
    }

    @Test
    public void saveNeedsANameAndAFriendAndSearchTakesTheTextAfterAComma() {
        CreateGroupFrag frag = openGroups();
        ListView list = find(frag, R.id.contact_list);
        LinearLayout chips = find(frag, R.id.chips_ll);
        ((EditText) find(frag, R.id.contact_et)).setText("Bob,c");
        idle();
        assertEquals(View.GONE, list.getVisibility());
        // The search ignores case: "CA" after the comma gives exactly one friend, and that pick
        // becomes the first chip.
        pick(frag, "Bob,CA");
        assertEquals("Carl", text(chips.getChildAt(0), R.id.name_tv));
        pick(frag, "bo");
        EditText field = find(frag, R.id.contact_et);
        field.setText("");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // Down and up together make one key press on the already empty field.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals(1, chips.getChildCount()); // one press takes the last chip only
        find(frag, R.id.save_btn).performClick();
        // The empty group name is rejected first, while a chip still remains.
        assertEquals("Please enter a group name", ShadowToast.getTextOfLatestToast());
        ((EditText) find(frag, R.id.group_name_et)).setText("Family");
        // Removing the remaining chip leaves a named group with no members, which is the second
        // check.
        chips.getChildAt(0).findViewById(R.id.delete_iv).performClick();
        find(frag, R.id.save_btn).performClick();
        assertEquals("Please add contacts to the group", ShadowToast.getTextOfLatestToast());
        // Neither rejected save wrote a group to the database.
        assertTrue(new DatabaseHandler(context).getAllGroups().isEmpty());
    }

    @Test
    public void editKeepsTheMembersAndDeleteRemovesTheGroup() {
        DatabaseHandler db = new DatabaseHandler(context);
        first(find(groupWithBob(), R.id.groups_lv)).findViewById(R.id.edit_iv).performClick();
        // The id is read before editing so the save can be shown to update this group and not add
        // another.
        int id = db.getAllGroups().get(0).getId();
        ManageGroupsFrag edit = (ManageGroupsFrag) shown();
        EditText name = find(edit, R.id.group_name_et);
        assertEquals("Family", name.getText().toString());
        assertEquals("Bob", text(((LinearLayout) find(edit, R.id.chips_ll)).getChildAt(0), R.id.name_tv));
        name.setText("Friends");
        EditText field = find(edit, R.id.contact_et);
        field.setText("Bob,ca");
        // This idle lets the search for "ca" show its one suggestion.
        idle();
        ListView suggestions = find(edit, R.id.contact_list);
        // The new text is set without idling, so the list still holds the earlier suggestion when
        // row 0 is tapped.
        field.setText("Bob,bo"); // Carl, shown, is tapped while this newer search is still to show
        suggestions.performItemClick(first(suggestions), 0, 0);
        idle();
        find(edit, R.id.save_btn).performClick();
        // The save keeps the id, takes the new name and adds the tapped friend after the existing
        // member.
        assertEquals(id, assertGroup("Friends", bob.id + "," + carl.id).getId());

        ListView list = find(shown(), R.id.groups_lv);
        first(list).findViewById(R.id.delete_iv).performClick();
        // Only the dialog's positive button carries out the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Group deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(db.getAllGroups().isEmpty());
        // The list on the shown screen empties along with the database.
        assertEquals(0, list.getCount());
    }

    @Test
    public void anotherGroupEditedFromTheEditScreenStillSearchesTheFriends() {
        CreateGroupFrag frag = groupWithBob();
        ((EditText) find(frag, R.id.group_name_et)).setText("Work");
        pick(frag, "ca");
        find(frag, R.id.save_btn).performClick();
        // A second group now exists. Editing from the first screen's list, then again from the
        // edit screen's own list, opens another edit screen.
        first(find(frag, R.id.groups_lv)).findViewById(R.id.edit_iv).performClick();
        first(find(shown(), R.id.groups_lv)).findViewById(R.id.edit_iv).performClick();
        pick(shown(), "Bob,bo");
        // The picked friend joins the existing chip, so the search still works in an edit screen
        // opened from another.
        assertEquals(2, ((LinearLayout) find(shown(), R.id.chips_ll)).getChildCount());
    }

    private Group assertGroup(String name, String memberIds) {
        List<Group> groups = new DatabaseHandler(context).getAllGroups();
        assertEquals(1, groups.size());
        assertEquals(name, groups.get(0).getName());
        assertEquals(memberIds, groups.get(0).getContactsIds());
        return groups.get(0);
    }

    private CreateGroupFrag openGroups() {
        startHome().findViewById(R.id.setting_tab_tv).performClick();
        find(shown(), R.id.create_groups_tv).performClick();
        return (CreateGroupFrag) shown();
    }

    private CreateGroupFrag groupWithBob() {
        CreateGroupFrag frag = openGroups();
        ((EditText) find(frag, R.id.group_name_et)).setText("Family");
        pick(frag, "bo");
        find(frag, R.id.save_btn).performClick();
        return frag;
    }

    /**
     * Asserts that the search gives exactly one suggestion before tapping it. Text that matches
     * nothing or several friends fails here.
     */
    private static void pick(Fragment frag, String typed) {
        ((EditText) find(frag, R.id.contact_et)).setText(typed);
        idle();
        ListView list = find(frag, R.id.contact_list);
        assertEquals(1, list.getCount());
        list.performItemClick(first(list), 0, 0);
    }

    private static <T extends View> T find(Fragment frag, int id) {
        return frag.getView().findViewById(id);
    }

    private static View first(ListView list) {
        // Builds row 0 straight from the adapter, which works whether or not the list has been
        // laid out.
        return list.getAdapter().getView(0, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
