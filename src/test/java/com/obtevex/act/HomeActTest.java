package com.obtevex.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtevex.AppTestCase;
import com.obtevex.frags.ObteVexFrag;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActTest extends AppTestCase {

    /** The README's start: the launcher with its three tabs and the home map. */
    @Test
    public void startsWithThreeTabsAndTheHomeMap() throws Exception {
        HomeAct home = startHome();
        assertTrue(shown() instanceof ObteVexFrag);
        assertTrue(((TextView) home.findViewById(R.id.home_tab_tv)).isSelected());
        assertEquals(View.VISIBLE, home.findViewById(R.id.invite_tab_tv).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.setting_tab_tv).getVisibility());

        View root = home.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String file = System.getProperty("screenshot", "target/home.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screenshot: " + file + "\nScreen texts:" + texts);
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) out.append("\n  ").append(text);
            else if (hint != null) out.append("\n  [").append(hint).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
