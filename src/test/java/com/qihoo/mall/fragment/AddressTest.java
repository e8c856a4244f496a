/*
 * Drives the address screens end to end against a fresh MallServer, logged in as q1 before each
 * test. The area picker chooses the first province, city and district. The detail screen adds an
 * address after refusing a short phone number. The list opens an address for editing, and the same
 * intent reopens it for deletion. After each step the test waits for the screen to finish and then
 * reads q1's address list on the server; the assertions rely on the order of that list.
 */
package com.qihoo.mall.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.mall.AddressSetActivity;
import com.qihoo.mall.MyAddressDetailActivity;
import com.qihoo.mall.MyAddressListActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.TestState;
import com.qihoo.mall.api.Requests;
import com.qihoo.mall.model.AddressItem;
import com.qihoo.mall.stub.MallServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {
    private MallServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, whose URL startServer puts in the mall.api property, and
        // a saved login for q1, the user whose server data the assertions read.
        TestState.reset();
        server = Requests.startServer();
        Requests.login("q1", "t1");
    }

    @After
    public void tearDown() {
        TestState.close();
        server.stop();
    }

    /**
     * Sets the text of the EditText with this id; a view of any other type fails the cast.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void anAddressAddedWithAPickedAreaIsListedEditedByItsIdAndDeleted() throws Exception {
        // The preset address with id 77 takes index 0, so the address added below lands at index 1
        // and the list later shows two rows.
        server.user("q1").addresses.add(new JSONObject().put("id", 77).put("realname", "旧").put("mobile", "13800000000"));
        // The area picker: province, city, district from the shipped database.
        AddressSetActivity picker = TestState.setupActivity(AddressSetActivity.class);
        ListView areas = picker.findViewById(R.id.list_address);
        // Three taps on the first row walk through province, city and district. After the last tap
        // the picker holds a result intent carrying the chosen AddressItem.
        for (int step = 0; step < 3; step++) {
            TestState.tap(TestState.shown(areas, 0));
        }
        Intent picked = shadowOf(picker).getResultIntent();
        AddressItem area = picked.getParcelableExtra("address");

        // The extras op 0 and index -1 are what this test passes to open the detail screen for a
        // new address.
        MyAddressDetailActivity add = TestState.buildActivity(MyAddressDetailActivity.class,
                new Intent().putExtra("qtoken", "qtq1").putExtra("op", 0).putExtra("index", -1)).setup().get();
        TestState.tap(add.findViewById(R.id.llt_pcd));
        Intent toPicker = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(AddressSetActivity.class.getName(), toPicker.getComponent().getClassName());
        // Robolectric does not run the started picker, so its result is delivered by hand with the
        // intent captured above.
        shadowOf(add).receiveResult(toPicker, Activity.RESULT_OK, picked);
        type(add, R.id.edt_name, "张三");
        type(add, R.id.edt_address, "示例路1号");
        type(add, R.id.edt_phone, "1380000");
        TestState.tap(add.findViewById(R.id.txt_right_btn));
        // A seven-digit phone number is refused with the illegal-phone toast; the eleven-digit
        // number typed next passes.
        assertEquals(add.getString(R.string.my_address_detail_toast_phone_illegal), ShadowToast.getTextOfLatestToast());
        type(add, R.id.edt_phone, "13812345678");
        TestState.tap(add.findViewById(R.id.txt_right_btn));
        Requests.until(add::isFinishing);
        JSONObject saved = server.user("q1").addresses.get(1);
        assertEquals("张三", saved.getString("realname"));
        assertEquals("13812345678", saved.getString("mobile"));
        // The server stores the district code as county, and the address as the picked area text,
        // trimmed, joined to the street by one space.
        assertEquals(String.valueOf(area.districtCode), saved.getString("county"));
        assertEquals(area.address.trim() + " 示例路1号", saved.getString("address"));

        MyAddressListActivity list = TestState.setupActivity(MyAddressListActivity.class);
        final ListView rows = list.findViewById(R.id.list_my_address);
        // Row 0 is the preset address, since the edit below lands on id 77 at index 0.
        Requests.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        TestState.tap(TestState.shown(rows, 0));
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        MyAddressDetailActivity editor = TestState.buildActivity(MyAddressDetailActivity.class, edit).setup().get();
        type(editor, R.id.edt_name, "李四");
        // The area is picked again on the editor by delivering the same result intent.
        shadowOf(editor).receiveResult(new Intent(editor, AddressSetActivity.class), Activity.RESULT_OK, picked);
        type(editor, R.id.edt_address, "示例路2号");
        TestState.tap(editor.findViewById(R.id.txt_right_btn));
        Requests.until(editor::isFinishing);
        // The edit keeps id 77 at index 0, so it updated the existing entry instead of adding one.
        assertEquals(77, server.user("q1").addresses.get(0).getInt("id"));
        assertEquals("李四", server.user("q1").addresses.get(0).getString("realname"));

        // The same edit intent reopens the preset address, this time for deletion. The dialog's
        // positive button confirms it.
        MyAddressDetailActivity remover = TestState.buildActivity(MyAddressDetailActivity.class, edit).setup().get();
        TestState.tap(remover.findViewById(R.id.llt_delete));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Requests.until(remover::isFinishing);
        // Only the added address remains, now at index 0.
        assertEquals(1, server.user("q1").addresses.size());
        assertEquals("张三", server.user("q1").addresses.get(0).getString("realname"));
    }
}
