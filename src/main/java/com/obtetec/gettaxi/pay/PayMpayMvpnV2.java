/*
 * Collects a payment code typed one character per box, into either a row of five boxes or a row of
 * six, and hands it on through the application object. Each box's text watcher moves focus forward
 * once the box holds one character and pushes any extra characters into the next box. Key
 * listeners move focus back when delete is pressed in an empty box. Gaining focus empties that box
 * and the whole other row, so entering either row wipes the other. The next button joins whichever
 * row is complete, writes it into the pending payment bean, and opens the payment method screen.
 */
package com.obtetec.gettaxi.pay;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

/**
 * Activity holding the two rows of boxes; it stores no input state of its own, and its listeners
 * read the boxes directly when they fire.
 */
public class PayMpayMvpnV2 extends ModuleActivity {
    /**
     * Five-box row; the next button accepts this row when each box holds exactly one character.
     */
    public EditText mvpn1, mvpn2, mvpn3, mvpn4, mvpn5;
    /**
     * Six-box row, checked by the next button only after the five-box row has failed its check.
     */
    public EditText newMvpn1, newMvpn2, newMvpn3, newMvpn4, newMvpn5, newMvpn6;
    public MtaxiButton btnBack, btnNext;
    /**
     * Application object carrying the pending payment bean; it is assigned in init, which runs
     * after setListener, so listeners may read it when they fire but not when they are attached.
     */
    public TaxiApp app;

    /**
     * The setup order matters: views must be bound before listeners attach to them, and listeners
     * must be in place before init requests focus, so that request already goes through the first
     * box's focus listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_mpay_mvpn_v2);

        findView();
        setListener();
        init();
    }

    /**
     * Closes the screen whenever the shared bean is missing on return to the foreground, because
     * the next button uses the bean without a null check.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (app.mTmpMpayBean == null) {
            finish();
        }

    }

    /**
     * Reads the application object and closes the screen if no bean is pending; finish does not
     * return early, so the focus request below still runs.
     */
    private void init() {
        app = (TaxiApp) getApplicationContext();
        if (app.mTmpMpayBean == null) {
            finish();
        }
        // Starts typing in the first box of the five-box row; its focus listener empties that box
        // and the whole six-box row.
        mvpn1.requestFocus();
    }

    /**
     * Binds every box and button from the layout; the casts assume each id belongs to a view of
     * the matching type.
     */
    private void findView() {
        mvpn1 = (EditText) findViewById(R.id.mvpn1);
        mvpn2 = (EditText) findViewById(R.id.mvpn2);
        mvpn3 = (EditText) findViewById(R.id.mvpn3);
        mvpn4 = (EditText) findViewById(R.id.mvpn4);
        mvpn5 = (EditText) findViewById(R.id.mvpn5);

        newMvpn1 = (EditText) findViewById(R.id.new_mvpn1);
        newMvpn2 = (EditText) findViewById(R.id.new_mvpn2);
        newMvpn3 = (EditText) findViewById(R.id.new_mvpn3);
        newMvpn4 = (EditText) findViewById(R.id.new_mvpn4);
        newMvpn5 = (EditText) findViewById(R.id.new_mvpn5);
        newMvpn6 = (EditText) findViewById(R.id.new_mvpn6);

        btnBack  = (MtaxiButton) findViewById(R.id.btn_back);
        btnNext  = (MtaxiButton) findViewById(R.id.btn_next_step);
    }

    /**
     * Attaches the same three behaviours to each box, shifted by its position: a text watcher that
     * moves forward, a focus listener that clears, and a delete key listener that moves back (the
     * first box of the five-box row has none).
     */
    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The five-box row wins when both rows are complete, but since focusing any box
                // clears the other row, normally at most one row is filled here. A box with zero
                // characters fails the check; a box with two cannot normally occur, because the
                // watchers trim each box to one character.
                if ((mvpn1.length() == 1)
                        && (mvpn2.length() == 1)
                        && (mvpn3.length() == 1)
                        && (mvpn4.length() == 1)
                        && (mvpn5.length() == 1)) {

                    // Joins the boxes in order, e.g. boxes holding 1, 2, 3, 4, 5 give "12345".
                    String mvpn = String.format("%s%s%s%s%s",
                            mvpn1.getText(),
                            mvpn2.getText(),
                            mvpn3.getText(),
                            mvpn4.getText(),
                            mvpn5.getText());

                    // The joined code goes into both the sid and the QR id, with encode set to
                    // "2"; the two rows differ only in the length of the code they produce.
                    app.mTmpMpayBean.setSid(mvpn);
                    app.mTmpMpayBean.setEncode("2");
                    app.mTmpMpayBean.setQrId(mvpn);
                    // This screen is not finished, so it stays on the back stack beneath the
                    // payment method screen.
                    Intent intent = new Intent(PayMpayMvpnV2.this, PayMpaySelectPaymethod.class);
                    startActivity(intent);
                } else if ((newMvpn1.length() == 1)
                        && (newMvpn2.length() == 1)
                        && (newMvpn3.length() == 1)
                        && (newMvpn4.length() == 1)
                        && (newMvpn5.length() == 1)
                        && (newMvpn6.length() == 1)) {

                    // Same join over six boxes, e.g. A, B, 1, 2, 3, 4 give "AB1234".
                    String mvpn = String.format("%s%s%s%s%s%s",
                            newMvpn1.getText(),
                            newMvpn2.getText(),
                            newMvpn3.getText(),
                            newMvpn4.getText(),
                            newMvpn5.getText(),
                            newMvpn6.getText());

                    // Stored exactly as in the five-box branch.
                    app.mTmpMpayBean.setSid(mvpn);
                    app.mTmpMpayBean.setEncode("2");
                    app.mTmpMpayBean.setQrId(mvpn);
                    Intent intent = new Intent(PayMpayMvpnV2.this, PayMpaySelectPaymethod.class);
                    startActivity(intent);
                } else {
                    // Reached when neither row has every box filled, including when both rows are
                    // empty; the screen stays as it is.
                    JDialog.showMessage(PayMpayMvpnV2.this
                            , app.getString(R.string.note)
                            , app.getString(R.string.mpay_mvpn_empty));
                }
            }
        });

        // Emptying the box on focus means the next keystroke replaces its character instead of
        // adding to it. Clearing the six-box row here is what keeps the two rows from both holding
        // input. Losing focus does nothing.
        mvpn1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    mvpn1.setText("");
                    newMvpn1.setText("");
                    newMvpn2.setText("");
                    newMvpn3.setText("");
                    newMvpn4.setText("");
                    newMvpn5.setText("");
                    newMvpn6.setText("");
                }
            }
        });
        // Fires for every change, including text set by code, so the spill and trim below run
        // through the same path as typing.
        mvpn1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // One character completes the box, so focus jumps to the next box, whose focus
                // listener then empties it. An empty box, as after a delete, keeps focus here.
                if (charSequence.length() == 1) {
                    mvpn2.requestFocus();
                } else if (charSequence.length() > 1) {
                    // More than one character, e.g. pasting "12345": this box keeps "1" and the
                    // next box receives "2345". Setting this box's text re-enters this watcher
                    // with one character, which moves focus to the next box (emptying it) before
                    // the remainder is written there, and that box's watcher repeats the split
                    // further down the row.
                    mvpn1.setText(charSequence.subSequence(0, 1));
                    mvpn2.setText(charSequence.subSequence(1, charSequence.length()));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Acts only on ACTION_DOWN, so the key-up of the same press does not step back a second
        // box. Delete in an already empty box moves focus to the previous box and consumes the
        // key; that box's focus listener then empties it, so one press erases the previous
        // character. While this box still has text, returning false lets the normal deletion run.
        mvpn2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_DEL)) {
                    if (mvpn2.length() == 0) {
                        mvpn1.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });
        // Empties this box and the six-box row; the other boxes of the five-box row keep their
        // characters.
        mvpn2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    mvpn2.setText("");
                    newMvpn1.setText("");
                    newMvpn2.setText("");
                    newMvpn3.setText("");
                    newMvpn4.setText("");
                    newMvpn5.setText("");
                    newMvpn6.setText("");
                }
            }
        });
        // Moves on to the third box, or spills extra characters into it, exactly as the first
        // box's watcher does.
        mvpn2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 1) {
                    mvpn3.requestFocus();
                } else if (charSequence.length() > 1) {
                    mvpn2.setText(charSequence.subSequence(0, 1));
                    mvpn3.setText(charSequence.subSequence(1, charSequence.length()));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Delete in the empty third box steps back to the second, which is then emptied by its
        // focus listener.
        mvpn3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_DEL)) {
                    if (mvpn3.length() == 0) {
                        mvpn2.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });
        mvpn3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    mvpn3.setText("");
                    newMvpn1.setText("");
                    newMvpn2.setText("");
                    newMvpn3.setText("");
                    newMvpn4.setText("");
                    newMvpn5.setText("");
                    newMvpn6.setText("");
                }
            }
        });

        // Moves to the fourth box, or spills the rest into it.
        mvpn3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 1) {
                    mvpn4.requestFocus();
                } else if (charSequence.length() > 1) {
                    mvpn3.setText(charSequence.subSequence(0, 1));
                    mvpn4.setText(charSequence.subSequence(1, charSequence.length()));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Delete in the empty fourth box steps back to the third.
        mvpn4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_DEL)) {
                    if (mvpn4.length() == 0) {
                        mvpn3.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });
        mvpn4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    mvpn4.setText("");
                    newMvpn1.setText("");
                    newMvpn2.setText("");
                    newMvpn3.setText("");
                    newMvpn4.setText("");
                    newMvpn5.setText("");
                    newMvpn6.setText("");
                }
            }
        });

        // Moves to the fifth box, or spills the rest into it; a spill that reaches the fifth box
        // is trimmed there.
        mvpn4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 1) {
                    mvpn5.requestFocus();
                } else if (charSequence.length() > 1) {
                    mvpn4.setText(charSequence.subSequence(0, 1));
                    mvpn5.setText(charSequence.subSequence(1, charSequence.length()));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Delete in the empty fifth box steps back to the fourth.
        mvpn5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_DEL)) {
                    if (mvpn5.length() == 0) {
                        mvpn4.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });

        // Same clearing as the other boxes of this row.
        mvpn5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    mvpn5.setText("");
                    newMvpn1.setText("");
                    newMvpn2.setText("");
                    newMvpn3.setText("");
                    newMvpn4.setText("");
                    newMvpn5.setText("");
                    newMvpn6.setText("");
                }
            }
        });

        // The last box has no next box, so a complete entry hands focus to the next button
        // instead.
        mvpn5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 1) {
                    btnNext.requestFocus();
                } else if (charSequence.length() > 1) {
                    // Extra characters are dropped rather than spilled, e.g. "56" becomes "5". A
                    // paste longer than five characters into the first box ends here, and
                    // everything past the fifth character is lost.
                    mvpn5.setText(charSequence.subSequence(0, 1));
                }
                // Moves the cursor to the end of the text, so another keystroke lands after the
                // kept character and the trim above discards the new one.
                mvpn5.setSelection(mvpn5.getText().toString().length());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The first box of the six-box row has no previous box; delete in it while empty keeps
        // focus here and consumes the key.
        newMvpn1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_DEL)) {
                    if (newMvpn1.length() == 0) {
                        newMvpn1.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });

        // Mirror of the five-box row: empties this box and every box of the five-box row, so
        // typing here abandons any code entered there.
        newMvpn1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    newMvpn1.setText("");
                    mvpn1.setText("");
                    mvpn2.setText("");
                    mvpn3.setText("");
                    mvpn4.setText("");
                    mvpn5.setText("");
                }
            }
        });
        // Same forward move and spill along the six-box row, e.g. pasting "AB1234" here fills all
        // six boxes.
        newMvpn1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 1) {
                    newMvpn2.requestFocus();
                } else if (charSequence.length() > 1) {
                    newMvpn1.setText(charSequence.subSequence(0, 1));
                    newMvpn2.setText(charSequence.subSequence(1, charSequence.length()));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Delete in the empty second box steps back to the first, which its focus listener then
        // empties.
        newMvpn2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_DEL)) {
                    if (newMvpn2.length() == 0) {
                        newMvpn1.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });
        // Empties this box and the five-box row; the other six-row boxes keep their characters.
        newMvpn2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    newMvpn2.setText("");
                    mvpn1.setText("");
                    mvpn2.setText("");
                    mvpn3.setText("");
                    mvpn4.setText("");
                    mvpn5.setText("");
                }
            }
        });

        // Moves to the third box, or spills the rest into it.
        newMvpn2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 1) {
                    newMvpn3.requestFocus();
                } else if (charSequence.length() > 1) {
                    newMvpn2.setText(charSequence.subSequence(0, 1));
                    newMvpn3.setText(charSequence.subSequence(1, charSequence.length()));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Delete in the empty third box steps back to the second.
        newMvpn3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_DEL)) {
                    if (newMvpn3.length() == 0) {
                        newMvpn2.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });
        // Same clearing as the other six-row boxes.
        newMvpn3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    newMvpn3.setText("");
                    mvpn1.setText("");
                    mvpn2.setText("");
                    mvpn3.setText("");
                    mvpn4.setText("");
                    mvpn5.setText("");
                }
            }
        });


        // Moves to the fourth box, or spills the rest into it.
        newMvpn3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 1) {
                    newMvpn4.requestFocus();
                } else if (charSequence.length() > 1) {
                    newMvpn3.setText(charSequence.subSequence(0, 1));
                    newMvpn4.setText(charSequence.subSequence(1, charSequence.length()));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Delete in the empty fourth box steps back to the third.
        newMvpn4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_DEL)) {
                    if (newMvpn4.length() == 0) {
                        newMvpn3.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });

        // Same clearing as the other six-row boxes.
        newMvpn4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    newMvpn4.setText("");
                    mvpn1.setText("");
                    mvpn2.setText("");
                    mvpn3.setText("");
                    mvpn4.setText("");
                    mvpn5.setText("");
                }
            }
        });
        // Moves to the fifth box, or spills the rest into it.
        newMvpn4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 1) {
                    newMvpn5.requestFocus();
                } else if (charSequence.length() > 1) {
                    newMvpn4.setText(charSequence.subSequence(0, 1));
                    newMvpn5.setText(charSequence.subSequence(1, charSequence.length()));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Delete in the empty fifth box steps back to the fourth.
        newMvpn5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_DEL)) {
                    if (newMvpn5.length() == 0) {
                        newMvpn4.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });
        // Same clearing as the other six-row boxes.
        newMvpn5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    newMvpn5.setText("");
                    mvpn1.setText("");
                    mvpn2.setText("");
                    mvpn3.setText("");
                    mvpn4.setText("");
                    mvpn5.setText("");
                }
            }
        });
        // Moves to the sixth box, or spills the rest into it, where it is trimmed.
        newMvpn5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 1) {
                    newMvpn6.requestFocus();
                } else if (charSequence.length() > 1) {
                    newMvpn5.setText(charSequence.subSequence(0, 1));
                    newMvpn6.setText(charSequence.subSequence(1, charSequence.length()));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Delete in the empty sixth box steps back to the fifth.
        newMvpn6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_DEL)) {
                    if (newMvpn6.length() == 0) {
                        newMvpn5.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });
        // Same clearing as the other six-row boxes.
        newMvpn6.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    newMvpn6.setText("");
                    mvpn1.setText("");
                    mvpn2.setText("");
                    mvpn3.setText("");
                    mvpn4.setText("");
                    mvpn5.setText("");
                }
            }
        });
        // Last box of the six-box row; a complete entry hands focus to the next button, as in the
        // five-box row.
        newMvpn6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 1) {
                    btnNext.requestFocus();
                } else if (charSequence.length() > 1) {
                    // Keeps only the first character, e.g. "45" becomes "4"; characters of a paste
                    // past the sixth are discarded here.
                    newMvpn6.setText(charSequence.subSequence(0, 1));
                }
                // Puts the cursor after the kept character, so a further keystroke is the one the
                // trim removes.
                newMvpn6.setSelection(newMvpn6.getText().toString().length());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }
}
