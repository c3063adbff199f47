// Stand-in backend routes (part of the plain backend stand-in, see BackendServer): the content the
// app fetches at start and right after login, answered from State.content.
package com.obtetec.gettaxi.server;

import com.obtetec.gettaxi.server.BackendServer.Request;
import com.obtetec.gettaxi.server.State.Member;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pay categories (MPayParam), recommend code (GetRecommCode), on-car prompts (DoPromptOnCar),
 * driver and rating canned messages, banners and ads (GetBanner, InDispatchVP,
 * GetAdvertisementData), on-car help (OnCarHelp) and string files (LocaleGetFile).
 */
final class StartRoutes {

    private final State state;

    StartRoutes(State state) {
        this.state = state;
    }

    void register(BackendServer server) {
        server.on("/taxi/creditpaycategory",
                r -> new JSONObject(state.content.getJSONObject("pay_category").toString()).put("status", "OK"));
        server.redir("get_recomm_codeV2", this::recommendCode);
        server.redir("sp_app_get_param_set1_s", this::onCarPrompts);
        server.on("/api/v1/getdrivercannedmessage",
                r -> new JSONObject().put("dataList", state.content.getJSONArray("driver_canned_msgs")));
        server.on("/api/v3.0/custtype",
                r -> new JSONObject().put("RateList", state.content.getJSONArray("rating_canned_msgs")));
        server.on("/vehiclewait/queryvehiclewait1",
                r -> new JSONObject().put("banner", state.content.getJSONArray("banners")));
        // InDispatchVP reads the list as a string holding JSON
        server.on("/adhorizontal/queryadhorizontalnew",
                r -> new JSONObject().put("banner", state.content.getJSONArray("in_dispatch_ads").toString()));
        server.on("/picad/queryadvertisementdata", this::ads);
        server.on("/taxi/querycarwaitscore", this::onCarHelp);
        server.on("/openApi/cgi/get.do/ccappGetFile", this::file);
    }

    /** Redir token get_recomm_codeV2, json mid: the member's recommend code. */
    private Object recommendCode(Request request) throws Exception {
        Member m = state.members.get(request.json().optString("mid"));
        if (m == null) return new JSONObject().put("status", "ERR");
        return new JSONObject().put("status", "OK").put("recomm_code", m.recommCode);
    }

    /** Redir token sp_app_get_param_set1_s, json version: the prompts when the app's copy is older. */
    private Object onCarPrompts(Request request) throws Exception {
        JSONObject out = new JSONObject().put("version", state.promptVersion);
        if (state.promptVersion.equals(request.json().optString("version"))) return out.put("retid", "0");
        return out.put("retid", "1").put("res", state.content.getJSONArray("on_car_prompts"));
    }

    /** Form type and page: the ads of that type (and page, when the ad names one). */
    private Object ads(Request request) throws Exception {
        JSONArray all = state.content.getJSONArray("ads");
        JSONArray data = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject ad = all.getJSONObject(i);
            if (ad.optString("type").equals(request.param("type"))
                    && (ad.optString("page").isEmpty() || ad.optString("page").equals(request.param("page")))) {
                data.put(ad);
            }
        }
        return new JSONObject().put("data", data);
    }

    /** The on-car help texts as a JSON string in "data", code "0" while none are set. */
    private Object onCarHelp(Request request) throws Exception {
        JSONObject help = state.content.optJSONObject("on_car_help");
        if (help == null) return new JSONObject().put("code", "0");
        return new JSONObject().put("code", "1").put("data", help.toString());
    }

    /** JSON body file_name: the file's text, base64, or ERR when none is kept. */
    private Object file(Request request) throws Exception {
        String name = request.json().optString("file_name");
        String text = state.content.getJSONObject("files").optString(name, null);
        if (text == null) return new JSONObject().put("status", "ERR").put("msg", "no file " + name);
        return new JSONObject().put("status", "OK").put("file_name", name).put("version", state.loginVersion)
                .put("base64_content", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
    }
}
