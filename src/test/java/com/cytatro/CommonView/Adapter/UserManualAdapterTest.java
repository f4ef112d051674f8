package com.cytatro.CommonView.Adapter;

import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cytatro.Been.RealBean.MenuNode;
import com.cytatro.testing.AppTestBase;
import com.example.th802.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class UserManualAdapterTest extends AppTestBase {

    @Test
    public void aNameWithTwoModelsTakesTheFirstAndOneWithNoneTheDefault() {
        String[] names = {"TH802/902 手表", "心电贴"};
        int[] icons = {R.drawable.icon_th802, R.drawable.icon_th902};
        MenuNode root = new MenuNode();
        for (String name : names) {
            MenuNode group = new MenuNode();
            group.setName(name);
            root.addChildMenus(group);
        }
        UserManualAdapter adapter = new UserManualAdapter(root);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int g = 0; g < names.length; g++) {
            ImageView icon = adapter.getGroupView(g, false, null, parent).findViewById(R.id.ivIconDevice);
            assertEquals(names[g], icons[g], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }
}
