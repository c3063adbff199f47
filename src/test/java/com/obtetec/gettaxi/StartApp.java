package com.obtetec.gettaxi;

import com.obtetec.gettaxi.login.PickTeam;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the backend stand-in and the app's launcher under Robolectric,
 * walks through auto-login to the screen Controller opens, prints it and saves a picture of it.
 * -Dstart.phone and -Dstart.password give a member registered on the stand-in, as if this phone had
 * registered before; without them the app starts as on a new phone.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        String phone = System.getProperty("start.phone", "");
        if (phone.length() > 0) {
            String password = System.getProperty("start.password", "1234");
            host.server.state.seedMember(phone, password, System.getProperty("start.name", ""));
            host.storeLogin(phone, password);
        }
        host.start(PickTeam.class, null);
        host.follow(5);
        File picture = new File("target/start.png");
        host.savePicture(picture);
        System.out.println("Screen: " + host.activity.getClass().getName());
        System.out.println("Shows: " + host.texts());
        System.out.println("Picture: " + picture.getAbsolutePath());
        host.stop();
    }
}
