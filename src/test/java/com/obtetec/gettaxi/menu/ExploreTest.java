package com.obtetec.gettaxi.menu;

import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class ExploreTest {
    void p(MenuFlow f, String tag) {
        System.out.println("@@ " + tag + " " + f.top().getClass().getSimpleName() + " :: " + f.texts());
    }
    void t(MenuFlow f, String tag, Step s) {
        try { s.run(); p(f, tag); } catch (Throwable t) { System.out.println("@@ FAIL " + tag); t.printStackTrace(System.out); }
    }
    interface Step { void run() throws Exception; }
    @Test
    public void explore() throws Exception {
        MenuFlow f = MenuFlow.home("王小明");
        String wid = f.pastRide();
        t(f, "other", () -> f.click(R.id.btn_other));
        t(f, "otherback", () -> f.back());
        f.click(R.id.btn_personal);
        t(f, "setting", () -> f.clickText("設定"));
        t(f, "home", () -> f.clickText("住家"));
        t(f, "recent", () -> f.click(R.id.btn_history));
        t(f, "pick", () -> { f.clickText("台北101"); f.settle(); });
        t(f, "done", () -> { f.clickText("完成"); f.settle(); });
        t(f, "lang", () -> f.clickText("語言設定"));
        t(f, "back", () -> { f.back(); });
        t(f, "history", () -> { f.clickText("乘車紀錄"); f.clickText("台北車站"); f.click(R.id.btn_travel_help); });
        t(f, "record", () -> f.click(R.id.btn_record));
        t(f, "recordback", () -> f.back());
        t(f, "commend", () -> f.clickText("表揚司機"));
        t(f, "tip", () -> { f.type(R.id.edit_advice, "服務很好"); f.clickText("服務很好"); });
        t(f, "driver", () -> f.clickText("聯絡司機尋找失物"));
        t(f, "back", () -> { f.back(); f.back(); f.back(); });
        t(f, "help", () -> { f.clickText("幫助中心"); f.clickText("行程問題"); f.clickText("台北車站"); });
        t(f, "helpweb", () -> { System.out.println("@@ web " + f.top().getIntent().getExtras()); f.back(); f.back(); });
        t(f, "csphone", () -> f.clickText("客服電話"));
        t(f, "setemail", () -> { f.host.run(300); f.clickText("設定電子郵件"); });
        t(f, "emailback", () -> { f.back(); f.back(); });
        t(f, "update", () -> f.clickText("版本 4.80"));
        t(f, "calltaxi", () -> f.clickText("電話叫車"));
        System.out.println("LOG " + f.host.server.state.log);
        f.host.stop();
    }
}
