package com.alvolor.hcframework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.iap.IapPlugin;
import com.android.billingclient.api.PlayStore;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the host: Unity's player and C# scripts, and the store's products. The lines starting
 * "UnitySendMessage" are what the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // Unity's part: the activity the player runs in.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The store's part: what it sells.
        PlayStore.sell("coins_100", 990000, "USD");
        PlayStore.sell("remove_ads", 2990000, "USD");

        // What Unity's C# scripts call.
        UserDefaults.init(UnityPlayer.currentActivity);
        UserDefaults.putInt("level", 3);
        UserDefaults.putString("player", "Ada");
        UserDefaults.putBoolean("sound", true);
        UserDefaults.synchronize();
        System.out.println("UserDefaults: level=" + UserDefaults.getInt("level")
                + " player=" + UserDefaults.getString("player") + " sound=" + UserDefaults.getBoolean("sound"));

        IapPlugin.initBilling("coins_100", "remove_ads");
        idle();
        System.out.println("isReady=" + IapPlugin.isReady());
        System.out.println("price coins_100=" + IapPlugin.getLocalizedPrice("coins_100")
                + " remove_ads=" + IapPlugin.getLocalizedPrice("remove_ads")
                + " currency=" + IapPlugin.getPriceCurrencyCode());

        IapPlugin.buyProduct("remove_ads");
        idle();
        IapPlugin.buyProduct("gems_500");
        IapPlugin.onActivityDestroy();
        System.out.println("after onActivityDestroy isReady=" + IapPlugin.isReady());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
