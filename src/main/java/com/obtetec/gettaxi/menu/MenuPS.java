/*
 * Lets the user edit a comment passed in through the "comment" intent extra and return it to the
 * caller. init fills the text field and the clear button empties it. The complete button puts the
 * current text under the same "comment" key in the result intent, sets RESULT_OK and finishes. The
 * back button finishes without setting a result. checkEditComplete runs once after setup and again
 * on every text change.
 */
package com.obtetec.gettaxi.menu;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.view.MtaxiButton;

public class MenuPS extends ModuleActivity
{
    public EditText editComment;
    public MtaxiButton btnBack,btnClear,btnComplete;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_ps);
        findView();
        setListener();
        init();
        checkEditComplete();
    }

    private void init()
    {
        Intent intent = getIntent();

        // A missing extra gives null here, which TextView shows as empty text.
        editComment.setText(intent.getStringExtra("comment"));
        editComment.requestFocus();
        // Places the cursor after the last character, so typing continues the existing comment.
        editComment.setSelection(editComment.length());

    }

    private void findView()
    {
        btnBack =  (MtaxiButton) findViewById(R.id.btn_back);
        btnClear =  (MtaxiButton) findViewById(R.id.btn_clear);
        btnComplete =  (MtaxiButton) findViewById(R.id.btn_complete);
        editComment = (EditText) findViewById(R.id.edit_comment);
    }

    private void setListener()
    {
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
        editComment.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                checkEditComplete();
            }
        });
        btnClear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Setting the text also fires the watcher above, so checkEditComplete runs for the
                // emptied field.
                editComment.setText("");
                editComment.requestFocus();
            }
        });
        btnComplete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent();
                Bundle bundle=new Bundle();
                // The string goes in with putSerializable under "comment", the same key the caller
                // used for the starting text.
                bundle.putSerializable("comment", editComment.getText().toString());
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void checkEditComplete()
    {
    }
}
