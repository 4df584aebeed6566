package com.talrivel.rhoma_irama_mp3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The README's start command. Robolectric stands in for the device: this launches each player
 * screen with the app's manifest and resources, runs the services that the screen starts (the
 * host's part), writes a picture of the screen to target/ and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    @Test
    public void showPlayers() throws IOException {
        Host host = new Host();
        for (Class<? extends PlayerActivity> type : Arrays.asList(Audioplayer_1586707519_165a44d71c.class,
                Audioplayer_1586709902_742ad05288.class, Audioplayer_1599419015_efea604727.class)) {
            PlayerActivity player = Robolectric.buildActivity(type).setup().get();
            host.waitFor(() -> PlayerActivityTest.grid(player).getChildCount() > 0);
            View screen = player.getWindow().getDecorView();
            screen.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 360, 640);
            Bitmap picture = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            File png = new File("target", type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(player.getTitle() + " shows " + PlayerActivityTest.titles(player) + " in "
                    + ((ColumnGridLayoutManager) PlayerActivityTest.grid(player).getLayoutManager()).getSpanCount()
                    + " columns; picture: " + png);
        }
    }
}
