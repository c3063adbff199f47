/*
 * Covers the invite features. The share screen builds its title from the server's login config,
 * shows the member's referral code, and shows how many friends joined; tapping that count opens
 * the invited list. A referral code entered on the coupon screen is refused when it is the
 * member's own; otherwise it is redeemed as the referral coupon and the member is recorded under
 * the friend. The ambassador link starts a browser view of the record page carrying the member's
 * phone and the campaign id.
 */
package com.obtetec.gettaxi.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.login.PickTeam;
import com.obtetec.gettaxi.menu.MenuInviteQry;
import com.obtetec.gettaxi.menu.MenuOnSale;
import com.obtetec.gettaxi.menu.MenuShareCoupon;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The share screen the home opens shows the member's invite code and the friends who
 * joined; a friend's code entered on the coupon screen; the brand ambassador's record page.
 */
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
        // The Java escape puts a backslash and an n into the title, which appears in host.texts()
        // as two parts joined by " | ".
        host.server.state.loginConfig.getJSONObject("param").put("new_recomm_title", "邀請好友\\n雙方各得100元");
        String code = host.server.state.members.get(CouponSteps.PHONE).recommCode;
        // One invited phone makes @count 1 in the share text, and that text is also the label
        // clicked to open the list.
        host.server.state.invited(CouponSteps.PHONE).add("0922000111");
        host.home();

        host.click("邀請好友");
        host.follow(1);
        assertEquals(MenuShareCoupon.class, host.activity.getClass());
        // The invite text and the count are checked on the QR tab.
        host.click("QR碼");
        String texts = host.texts();
        assertTrue(texts, texts.contains("邀請好友 | 雙方各得100元"));
        assertTrue(texts, texts.contains("輸入我的推薦碼 " + code + "，首次搭車可得「好友推薦禮」100元優惠券"));
        assertTrue(texts, texts.contains(host.app.getString(R.string.menu_share_invite_coupon).replace("@count", "1")));

        host.click(host.app.getString(R.string.menu_share_invite_coupon).replace("@count", "1"));
        host.follow(1);
        assertEquals(MenuInviteQry.class, host.activity.getClass());
        texts = host.texts();
        assertTrue(texts, texts.contains(host.app.getString(R.string.menu_share_invite_coupon_title) + " (1)"));
        assertTrue(texts, texts.contains("0922000111"));
        host.click("關閉");
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void aFriendsReferralCodeEnteredAsAPromoCodeGivesTheReferralCouponButNotOnesOwn() throws Exception {
        host = CouponSteps.member();
        String own = host.server.state.members.get(CouponSteps.PHONE).recommCode;
        // A second member supplies a referral code that is not the logged-in member's.
        String friends = host.server.state.seedMember("0922000111", "5678", "李大華").recommCode;
        host.home();
        CouponSteps.couponScreen(host);

        CouponSteps.enter(host, own);
        assertTrue(host.texts(), host.texts().contains("不可使用自己的推薦碼"));
        host.click(host.app.getString(R.string.ok));

        // Sent in lower case and still accepted, so the referral match ignores case.
        CouponSteps.enter(host, friends.toLowerCase());
        assertTrue(host.texts(), host.texts().contains("已成功兌換「好友推薦禮」優惠券"));
        // Redeeming records the logged-in member in the friend's invited list, and the coupon's
        // comname is the referral coupon's name.
        assertEquals(List.of(CouponSteps.PHONE), host.server.state.invited("0922000111"));
        assertEquals("好友推薦禮", host.server.state.coupons(CouponSteps.PHONE).get(0).getString("comname"));
    }

    /** The ambassador link (page mgm_diplomat, the campaign in did) opens the member's ambassador record page in the browser. */
    @Test
    public void anAmbassadorsLinkOpensTheirRecordPage() throws Exception {
        host = CouponSteps.member();
        // A pid marks the member as an ambassador, which the visible btn_mgm_diplomat below
        // confirms.
        host.server.state.members.get(CouponSteps.PHONE).pid = "P0001";
        host.start(PickTeam.class, new Intent(host.app, PickTeam.class)
                .putExtra("page", "mgm_diplomat").putExtra("para", "{\"did\":\"W01\"}"));
        host.follow(2);
        assertEquals(MenuOnSale.class, host.activity.getClass());
        host.run(1000);
        // an ambassador is offered the record page on this screen too
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.btn_mgm_diplomat).getVisibility());
        // No tap comes first: the link alone makes the screen start the view intent, read here
        // from the application's started activities.
        Intent page = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        String url = page.getDataString();
        assertTrue(url, url.startsWith("https://ads-mgm.example/ads/advweb/record?") && url.contains("phone=" + CouponSteps.PHONE)
                && url.contains("webid=W01"));
    }
}
