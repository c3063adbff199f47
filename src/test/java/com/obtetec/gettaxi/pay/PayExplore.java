package com.obtetec.gettaxi.pay;

import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import tech.cherri.tpdirect.api.TPDSetup;

@RunWith(AppRunner.class)
public class PayExplore {
    @Test
    public void explore() throws Exception {
        PaySteps s = new PaySteps();
        TPDSetup.paid = true;
        s.addCard(PaySteps.CARD, "12/30");
        System.out.println("AFTER " + s.host.activity.getClass().getName() + " : " + s.host.texts());
        s.follow();
        System.out.println("WEB " + s.host.activity.getClass().getName());
        s.confirm3d();
        s.host.run(1500);
        System.out.println("3D " + s.host.activity.getClass().getName() + " : " + s.host.texts());
        s.tapDialog("確定");
        s.back();
        System.out.println("LIST " + s.host.activity.getClass().getName() + " : " + s.host.texts());
        android.widget.ListView list = s.host.activity.findViewById(R.id.list_person_card);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        s.host.run(300);
        s.follow();
        System.out.println("EDIT " + s.host.activity.getClass().getName() + " : " + s.host.texts());
        s.host.activity.findViewById(R.id.btn_card_delete).performClick();
        s.host.run(300);
        System.out.println("DEL " + s.host.texts());
        s.tapDialog("是");
        s.host.run(1000);
        s.back();
        System.out.println("LIST2 " + s.host.activity.getClass().getName() + " : " + s.host.texts() + " cards=" + s.host.server.state.cards.size());
        System.out.println("LOG " + s.host.server.state.log.subList(25, s.host.server.state.log.size()));
        TPDSetup.paid = false;
        s.host.stop();
    }
}
