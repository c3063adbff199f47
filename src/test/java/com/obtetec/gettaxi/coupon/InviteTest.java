package com.obtetec.gettaxi.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.menu.MenuInviteQry;
import com.obtetec.gettaxi.menu.MenuShareCoupon;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 34: the share screen the home opens shows the member's invite code and the friends who joined. */
@RunWith(AppRunner.class)
public class InviteTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theShareScreenShowsTheMembersCodeAndTheFriendsWhoJoined() throws Exception {
        host = CouponSteps.member();
        JSONObject param = host.server.state.loginConfig.getJSONObject("param");
        param.put("mail_body", "輸入我的推薦碼 @@REFER_CODE@@ 首次搭車折100元 https://share.example/app")
                .put("new_recomm_title", "邀請好友\\n雙方各得100元");
        String code = host.server.state.members.get(CouponSteps.PHONE).recommCode;
        host.server.state.invited(CouponSteps.PHONE).add("0922000111");
        CouponSteps.home(host);

        host.activity.findViewById(R.id.fuck2).performClick();
        host.follow(1);
        assertEquals(MenuShareCoupon.class, host.activity.getClass());
        host.activity.findViewById(R.id.view_qr).performClick();
        host.run(500);
        String texts = host.texts();
        assertTrue(texts, texts.contains("邀請好友 | 雙方各得100元"));
        assertTrue(texts, texts.contains("輸入我的推薦碼 " + code + " 首次搭車折100元"));
        assertTrue(texts, texts.contains(host.app.getString(R.string.menu_share_invite_coupon).replace("@count", "1")));

        host.activity.findViewById(R.id.btn_complete_invite).performClick();
        host.follow(1);
        assertEquals(MenuInviteQry.class, host.activity.getClass());
        texts = host.texts();
        assertTrue(texts, texts.contains(host.app.getString(R.string.menu_share_invite_coupon_title) + " (1)"));
        assertTrue(texts, texts.contains("0922000111"));
    }
}
