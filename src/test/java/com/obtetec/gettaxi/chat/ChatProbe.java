package com.obtetec.gettaxi.chat;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.login.PickTeam;
import com.obtetec.gettaxi.server.State;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class ChatProbe {
    @Test
    public void probe() throws Exception {
        AppHost host = new AppHost();
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        ChatPeers peers = new ChatPeers();
        peers.serve(host.server.state, true);
        State state = host.server.state;
        state.seedMember("0912345678", "1234", "王小明");
        host.storeLogin("0912345678", "1234");
        State.Ride ride = state.addRide("0912345678", 2);
        ride.findTime = System.currentTimeMillis();
        ride.car = new JSONObject("{'mid':'M0427','carid':'0427','carno5':'ABC-1234','car_brand':'TOYOTA','car_color':'白','carx':121.5654,'cary':25.033,'score':'4.9','drvDisplay':'陳司機'}");
        ride.points.put(new JSONObject("{'display':'台北101','addr':'台北市信義區信義路五段7號','gpsx':121.5654,'gpsy':25.033}"));
        ride.detail.put("car_func", new JSONObject("{'chat_fun':'1'}"));
        host.start(PickTeam.class, null);
        host.follow(5);
        host.run(3000);
        System.out.println("PROBE screen " + host.activity.getClass().getName());
        System.out.println("PROBE texts " + host.texts());
        System.out.println("PROBE log " + state.log);
        ((android.view.ViewGroup) host.activity.findViewById(com.obtetec.gettaxi.R.id.view_other_work_main)).getChildAt(0).performClick();
        host.follow(3);
        host.run(3000);
        System.out.println("PROBE screen " + host.activity.getClass().getName());
        System.out.println("PROBE texts " + host.texts());
        android.view.View b = host.activity.findViewById(com.obtetec.gettaxi.R.id.btn_chatting);
        System.out.println("PROBE chat button " + b + " shown=" + (b != null && b.isShown()));
        if (b != null) {
            b.performClick();
            host.follow(1);
            host.run(3000);
            System.out.println("PROBE screen " + host.activity.getClass().getName());
            System.out.println("PROBE texts " + host.texts());
            System.out.println("PROBE log " + state.log);
            System.out.println("PROBE rings " + state.chatRings);
        }
        host.stop();
        peers.stop();
    }
}
