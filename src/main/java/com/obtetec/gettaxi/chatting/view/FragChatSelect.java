/*
 * Shows a panel with camera, album and cancel buttons and forwards each tap to the hosting
 * ChatActivity's openCamera, openAlbum or cancelSelect. onCreateView inflates the layout and wires
 * all three buttons before returning the view. Each listener checks its host only when tapped, so
 * nothing happens when the fragment is detached or sits in another activity.
 */
package com.obtetec.gettaxi.chatting.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.chatting.activity.ChatActivity;

public class FragChatSelect extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.chat_frag_select, container, false);

        initView(v);

        return v;
    }

    public final void initView(View view) {
        setupCameraButton(view);

        setupAlbumButton(view);

        setupCancelButton(view);
    }

    public final void setupCameraButton(View view) {
        Button btn = (Button) view.findViewById(R.id.id_chat_camera_button);
        // The button is made visible here whatever visibility the layout declares; the other two
        // setup methods do the same.
        btn.setVisibility(View.VISIBLE);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity() returns null once the fragment is detached, and instanceof is then
                // false, so the cast is skipped.
                if (getActivity() instanceof ChatActivity) {
                    ((ChatActivity) getActivity()).openCamera();
                }
            }
        });
    }

    public final void setupAlbumButton(View view) {
        Button btn = (Button) view.findViewById(R.id.id_chat_album_button);
        btn.setVisibility(View.VISIBLE);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof ChatActivity) {
                    ((ChatActivity) getActivity()).openAlbum();
                }
            }
        });
    }

    public final void setupCancelButton(View view) {
        Button btn = (Button) view.findViewById(R.id.id_chat_sel_cancel_button);
        btn.setVisibility(View.VISIBLE);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof ChatActivity) {
                    ((ChatActivity) getActivity()).cancelSelect();
                }
            }
        });
    }

}
