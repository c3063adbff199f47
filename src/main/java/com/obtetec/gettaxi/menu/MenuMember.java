/*
 * Shows the signed-in member's profile (phone, email, title, birth year and month, family and
 * given name) and lets the member edit it and confirm their email. onCreate binds the views,
 * attaches listeners, then runs init, which fills the form from a MemberProfile built from the
 * app-wide profile and asks the server for the email confirmation state. Edits go into that
 * working profile; updateProfile sends it with Update, and only on success does it become the
 * app-wide profile and get passed on to PutEmail for the email step. The email confirmation flag
 * on the working profile drives the confirm button, and the text watcher, GetEmail and init all
 * change it.
 */
package com.obtetec.gettaxi.menu;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.GetEmail;
import com.obtetec.gettaxi.asynctask.PutEmail;
import com.obtetec.gettaxi.asynctask.Update;
import com.obtetec.gettaxi.data.MemberProfile;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.object.MyDatePickerDialog;
import com.obtetec.util.JDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MenuMember extends BaseActivity {

    private JDialog jDialog;

    /**
     * Working profile that the form edits; it is handed to Update and PutEmail and becomes the
     * app-wide profile only after a successful update.
     */
    private MemberProfile memberProfile;

    private MtaxiButton btnBack;
    private MtaxiButton btnComplete;
    private TextView textPhone;
    private MtaxiButton btnLogout;
    private EditText editMail;
    private MtaxiButton btnMailConfirm;
    private TextView dropTitle;
    private TextView dropBirthday;
    private EditText editFamilyName;
    private EditText editName;
    private TextView textEmailConfirm;
    /**
     * Last no-response dialog shown, kept so a failed update or email submit does not open a
     * second one while this one is still visible.
     */
    private Dialog updateErrorDialog;

    /**
     * Hides the shared static loading dialog when the screen is left, and clears that static
     * reference whether or not it was showing.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(JDialog.loading!=null&&JDialog.loading.isShowing()) {
            JDialog.cancelLoading();
        }
        JDialog.loading = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_member);

        // Order matters: listeners and init use the views bound here, and init's setText on the
        // email field fires the text watcher.
        findVied();
        setListener();
        init();
    }

    private void findVied() {
        this.btnBack = (MtaxiButton) findViewById(R.id.btn_back);
        this.btnComplete = (MtaxiButton) findViewById(R.id.btn_complete);
        this.textPhone = (TextView) findViewById(R.id.text_phone);
        this.btnLogout = (MtaxiButton) findViewById(R.id.btn_logout);
        this.btnMailConfirm = (MtaxiButton) findViewById(R.id.btn_mail_confirm);
        this.editMail = (EditText) findViewById(R.id.edit_mail);
        this.editFamilyName = (EditText) findViewById(R.id.edit_family_name);
        this.editName = (EditText) findViewById(R.id.edit_name);
        this.dropTitle = (TextView) findViewById(R.id.drop_title);
        this.dropBirthday = (TextView) findViewById(R.id.drop_birthday);
        this.textEmailConfirm = (TextView) findViewById(R.id.text_email_confirm);
    }

    private void setListener() {
        this.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        this.btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateProfile();
            }
        });
        this.btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              JDialog.showDialog(MenuMember.this, getString(R.string.note), getString(R.string.menu_setting_member_hint), -1,
					  getString(R.string.modify), new DialogInterface.OnClickListener() {
						  @Override
						  public void onClick(DialogInterface alert, int arg1) {

                              // Drops the saved login payload from the "loginJson" preferences
                              // before logging out.
                              final SharedPreferences preferences = getSharedPreferences("loginJson", 0);
                              if(preferences.contains("loginJson")){
                                  preferences.edit().remove("loginJson").apply();
                              }

							  UiHelper.logout(MenuMember.this,true);
						  }
					  },
                      getString(R.string.cancel), new DialogInterface.OnClickListener() {
						  @Override
						  public void onClick(DialogInterface alert, int arg1) {
							  alert.dismiss();
						  }
					  }
					  );

            }
        });
        this.editMail.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the app-wide profile, not memberProfile, because this watcher overwrites
                // memberProfile's flag on every change.
                if (app.getMemberProfile().isMailConfirm() && s.toString().equals(app.getMemberProfile().getMail())) {
                    memberProfile.setMailConfirm(true);
                } else {
                    memberProfile.setMailConfirm(false);
                }
                checkMailConfirmState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        this.btnMailConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isMailValid shows its own error dialog on bad input. Confirming goes through the
                // full updateProfile, so names, title and birthday are saved as well.
                if (isMailValid(editMail.getText().toString())) {
                    updateProfile();
                }
            }
        });
        this.dropTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTitlePicker();
            }
        });
        this.dropBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
    }

    private void init() {
        if (!isDestroy()) {
            SharedPreferences store = app.getSharedPreferences("PickTeam", MODE_PRIVATE);
            // The default of true shows the email prompt on the first visit. Both buttons store
            // false, so the prompt appears only once, and "next time" also closes this screen.
            if (store.getBoolean("first_register_email_confirm", true)) {
                JDialog.showDialog(MenuMember.this, getString(R.string.menu_setting_member_email_title),
                        getString(R.string.menu_setting_member_email_msg), -1, getString(R.string.next_time),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences store = app.getSharedPreferences("PickTeam", MODE_PRIVATE);
                                store.edit().putBoolean("first_register_email_confirm", false).apply();
                                dialog.dismiss();
                                finish();
                            }
                        }, getString(R.string.menu_setting_member_email_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences store = app.getSharedPreferences("PickTeam", MODE_PRIVATE);
                                store.edit().putBoolean("first_register_email_confirm", false).apply();
                                dialog.dismiss();
                            }
                        });
            }
        }
        // Hint visibility follows the app-wide flag as it was on entry; later GetEmail results
        // redraw only the button.
        this.textEmailConfirm.setVisibility(app.getMemberProfile().isMailConfirm()? View.GONE: View.VISIBLE);
        // Must be assigned before editMail.setText below, because setText fires the text watcher,
        // which writes to memberProfile.
        this.memberProfile = new MemberProfile(app.getResources(), app.getMemberProfile());
        this.textPhone.setText(this.memberProfile.getPhone());
        this.editMail.setText(this.memberProfile.getMail());
        this.checkMailConfirmState();
        // Runs asynchronously; its result overwrites the flag the text watcher just set and
        // redraws the button.
        this.getMailConfirm();
        this.editFamilyName.setText(this.memberProfile.getFamilyName());
        this.editName.setText(this.memberProfile.getName());
        // An empty title code shows the hint text in the hint color instead of a title name.
        if (this.memberProfile.getTitle().length() > 0) {
            this.dropTitle.setText(this.memberProfile.getTitleString());
            this.dropTitle.setTextColor(getResources().getColor(R.color.text_normal));
        } else {
            this.dropTitle.setText(getString(R.string.menu_setting_member_nickname_hint));
            this.dropTitle.setTextColor(getResources().getColor(R.color.edit_hint));
        }
        // Both year and month are needed to show a birthday, formatted as year/month, for example
        // "1990/7"; otherwise the hint is shown.
        if (this.memberProfile.getBirthYear().length() > 0 && this.memberProfile.getBirthMonth().length() > 0) {
            this.dropBirthday.setText(String.format("%s/%s", this.memberProfile.getBirthYear(), this.memberProfile.getBirthMonth()));
            this.dropBirthday.setTextColor(getResources().getColor(R.color.text_normal));
        } else {
            this.dropBirthday.setText(getString(R.string.menu_setting_member_birthday_hint));
            this.dropBirthday.setTextColor(getResources().getColor(R.color.edit_hint));
        }
    }

    /**
     * Only the three text fields are copied here; title and birthday are already written into
     * memberProfile by their pickers.
     */
    private void updateProfile() {
        JDialog.showLoading(MenuMember.this);
        this.memberProfile.setMail(this.editMail.getText().toString());
        this.memberProfile.setFamilyName(this.editFamilyName.getText().toString());
        this.memberProfile.setName(this.editName.getText().toString());
        // The background thread blocks on a latch until Update's callback counts it down, and only
        // then hides the loading dialog, so the dialog covers the whole update.
        new Thread() {
            @Override
            public void run() {
                super.run();
                // waits for the profile update before hiding the loading dialog
                final CountDownLatch m_countDown = new CountDownLatch(1);
                final ExecutorService updateExecutor = Executors.newSingleThreadExecutor();
                // On a true result, the working profile replaces the app-wide one and the email
                // submit follows. A false or null result shows the no-response dialog unless one
                // is already showing.
                new Update(app, memberProfile, new OnTaskCompleted<Boolean>() {
                    @Override
                    public void onTaskCompleted(Boolean result) {
                        if (result != null && result) {
                            app.setMemberProfile(memberProfile);
                            doMailConfirm();
                        } else if (updateErrorDialog == null || !updateErrorDialog.isShowing()) {
                            updateErrorDialog =  JDialog.showDialog(MenuMember.this,
                                    getString(R.string.note),
                                    getString(R.string.no_resp), -1, getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        }
                        // count down
                        m_countDown.countDown();
                    }
                }).executeOnExecutor(updateExecutor);
                // Shutdown after submitting lets the single worker thread end once the Update task
                // has run.
                updateExecutor.shutdown();
                try {
                    m_countDown.await();
                } catch (Exception e) {
                }
                JDialog.cancelLoading();
            }
        }.start();
    }

    /**
     * PutEmail's result has three cases. null means no response and shows the error dialog. An
     * empty string means the mail is confirmed and the screen closes. Any other text is shown as a
     * message, the mail is marked unconfirmed, and the screen closes when that message is
     * dismissed. In both non-null cases the app-wide mail is set to the new address.
     */
    private void doMailConfirm() {
        new PutEmail(app, memberProfile, new OnTaskCompleted<String>() {
            @Override
            public void onTaskCompleted(String result) {
                if (result != null) {
                    app.getMemberProfile().setMail(memberProfile.getMail());
                    if (result.length() > 0) {
                        app.getMemberProfile().setMailConfirm(false);
                        JDialog.showDialog(MenuMember.this, getString(R.string.note), result, -1,
                                getString(R.string.understand), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                    } else {
                        app.getMemberProfile().setMailConfirm(true);
                        finish();
                    }
                } else if (MenuMember.this.updateErrorDialog == null || !MenuMember.this.updateErrorDialog.isShowing()) {
                    MenuMember.this.updateErrorDialog = JDialog.showDialog(MenuMember.this,
                            MenuMember.this.getString(R.string.note),
                            MenuMember.this.getString(R.string.no_resp), -1, MenuMember.this.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
            }
        }).executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    private boolean isMailValid(String mail) {
        if (mail.length() <= 0 || !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            JDialog.showDialog(this, null,
					getString(R.string.rating_email_hint_error_format),
					-1,
					getString(R.string.iknow),
					new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return false;
        }
        return true;
    }

    /**
     * A verified mail shows a green label and a disabled button, so it cannot be submitted again.
     * An unverified mail shows a gray label and an enabled button.
     */
    private void checkMailConfirmState() {
        if (this.memberProfile.isMailConfirm()) {
            this.btnMailConfirm.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_valid_email, 0);
            this.btnMailConfirm.setText(R.string.menu_setting_member_verified);
            this.btnMailConfirm.setTextColor(getResources().getColor(R.color.green));
            this.btnMailConfirm.setEnabled(false);
        } else {
            this.btnMailConfirm.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_invalid_email, 0);
            this.btnMailConfirm.setText(R.string.menu_setting_member_unverified);
            this.btnMailConfirm.setTextColor(getResources().getColor(R.color.Dark_gray));
            this.btnMailConfirm.setEnabled(true);
        }
    }

    private void showTitlePicker() {
        // The list alternates title name and click listener, one pair per title, so its capacity
        // is the sum of both array lengths. The loop stops at the shorter array, so the names and
        // codes stay matched by index.
        List<Object> content = new ArrayList<>(MemberProfile.TITLE_CODE.length + MemberProfile.TITLE_NAME.length);
        for (int i = 0; i < MemberProfile.TITLE_NAME.length && i < MemberProfile.TITLE_CODE.length; i++) {
            content.add(MemberProfile.TITLE_NAME[i]);
            final int index = i;
            content.add(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Shows the display name, but stores the code at the same index in the
                    // profile.
                    dropTitle.setText(MemberProfile.TITLE_NAME[index]);
                    memberProfile.setTitle(MemberProfile.TITLE_CODE[index]);
                }
            });
        }
        JDialog.showDialog(this,
                getString(R.string.menu_setting_member_nickname), null, Gravity.BOTTOM,
                content.toArray());
    }

    private void showDatePicker() {
        int year;
        int month;
        // If the stored year or month is empty or not numeric, parseInt throws and the current
        // year and month are used instead.
        try {
            year = Integer.parseInt(this.memberProfile.getBirthYear());
            month = Integer.parseInt(this.memberProfile.getBirthMonth());
        } catch (Exception e) {
            Date date = new Date();
            year = Integer.parseInt(new SimpleDateFormat("yyyy", Locale.TAIWAN).format(date));
            month = Integer.parseInt(new SimpleDateFormat("M", Locale.TAIWAN).format(date));
        }
        // The stored month is 1-based and the picker is 0-based. For example, a stored "7" is
        // passed as 6, the picker returns 6, and onDateSet saves "7" again.
        MyDatePickerDialog dialog = new MyDatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                new MyDatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        dropBirthday.setText(String.format(Locale.TAIWAN, "%d/%d", year, (month + 1)));
                        memberProfile.setBirthYear(String.valueOf(year));
                        memberProfile.setBirthMonth(String.valueOf((month + 1)));
                    }
                },
                year, month-1, 0);
        dialog.myShow();

        // The dialog is widened to 80% of the display width after it is shown, for example 1080 px
        // becomes 864 px.
        Display display = this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int) (display.getWidth() * 0.8);
        dialog.getWindow().setAttributes(lp);

        // hide the day column so only year and month can be picked
        ViewGroup pickerContent = (ViewGroup) dialog.getDatePicker().getChildAt(0);
        ((ViewGroup)pickerContent.getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
    }

    private void getMailConfirm() {
        // The server's answer replaces the flag that the text watcher set during init, then the
        // button is redrawn.
        new GetEmail(app, new OnTaskCompleted<Boolean>() {
            @Override
            public void onTaskCompleted(Boolean result) {
                memberProfile.setMailConfirm(result);
                checkMailConfirmState();
            }
        }).executeOnExecutor(Executors.newSingleThreadExecutor());
    }

}
