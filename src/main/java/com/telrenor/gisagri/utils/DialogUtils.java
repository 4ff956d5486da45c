/*
 * Builds and shows the app's dialogs: alerts, errors, successes, info, confirmations, text input,
 * lists, tips, connection warnings and progress popups. Most helpers cast the Context to Activity
 * to inflate a custom layout, fill its title and message views, attach buttons and show an
 * AlertDialog at once. Three helpers instead take a FragmentManager and show this class as a
 * DialogFragment: newInstance stores title, message and DialogType in the arguments, and
 * onCreateDialog reads them back to pick the layout. The two connection dialogs both write the
 * shared static field check.
 */
package com.telrenor.gisagri.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrenor.gisagri.GISagriMobileActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.AlertListAdapter;
import com.telrenor.gisagri.adapters.listview.InfoFileAdapter;
import com.telrenor.gisagri.adapters.listview.TipActionsListAdapter;
import com.telrenor.gisagri.models.CallSelectedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe com utilidades para mostrar dialogos
 */
public class DialogUtils extends DialogFragment {
    /**
     * Used as the fragment tag when the FragmentManager helpers show a DialogUtils instance.
     */
    public static final String TAG = DialogUtils.class.getSimpleName();

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreateDialog, which reads them
     * back; both sides must use the same constants.
     */
    private static final String KEY_ARG_DIALOG_TITLE = "KEY_ARG_DIALOG_TITLE";
    private static final String KEY_ARG_DIALOG_MESSAGE = "KEY_ARG_DIALOG_MESSAGE";
    private static final String KEY_ARG_DIALOG_TYPE = "KEY_ARG_DIALOG_TYPE";

    /**
     * Chooses the layout in onCreateDialog: ALERT, ERROR and SUCCESS get their own custom layouts,
     * while MESSAGE, or no type at all, falls through to a plain message with an OK button.
     */
    public enum DialogType {
        SUCCESS,
        ALERT,
        ERROR,
        CONFIRM,
        MESSAGE
    }

    /**
     * Receives the text typed in showInputTextDialog when its positive button is pressed; the
     * string can be empty when the dialog allows empty input.
     */
    public interface OnClickResultListener {
        void onClickResult(String value);
    }

    /**
     * Shows the alert through the FragmentManager, so the title, message and type live in fragment
     * arguments and are read again whenever the fragment builds its dialog.
     */
    public static void showAlertDialog(String title, String message, FragmentManager fragmentManager) {
        DialogUtils dialog = DialogUtils.newInstance(title, message, DialogType.ALERT);
        dialog.show(fragmentManager, DialogUtils.TAG);
    }

    /**
     * The Context must be an Activity, because its layout inflater is used; any other Context
     * fails the cast. The OK listener does nothing itself, but an AlertDialog button still
     * dismisses the dialog after the listener returns.
     */
    public static void showAlertDialog(Context ctx, String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        View vw = ((Activity) ctx).getLayoutInflater().inflate(R.layout.dialog_alert, null);
        alertDialog.setView(vw);

        TextView txtTlt = vw.findViewById(R.id.dlg_txt_tit_alert);
        txtTlt.setText(title);

        TextView txt = vw.findViewById(R.id.dlg_txt_alert);
        txt.setText(message);

        alertDialog.setCancelable(true);

        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        alertDialog.show();
    }

    /**
     * Same pattern as the alert helper, but with the info layout and its own title and text view
     * ids; back and touches outside can close it.
     */
    public static void showInfoDialog(Context ctx, String title, String infos) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        View vw = ((Activity) ctx).getLayoutInflater().inflate(R.layout.dialog_infos, null);
        alertDialog.setView(vw);

        TextView txtTitle = vw.findViewById(R.id.txvwTitle);
        txtTitle.setText(title);

        TextView txt = vw.findViewById(R.id.dlg_txt_infos);
        txt.setText(infos);

        alertDialog.setCancelable(true);

        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        alertDialog.show();
    }

    /**
     * Context-based error dialog; unlike the FragmentManager overload, it is shown directly and is
     * not tied to fragment arguments.
     */
    public static void showErrorDialog(Context ctx, String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        View vw = ((Activity) ctx).getLayoutInflater().inflate(R.layout.dialog_error, null);
        alertDialog.setView(vw);

        TextView txtTlt = vw.findViewById(R.id.dlg_txt_tit_error);
        txtTlt.setText(title);

        TextView txt = vw.findViewById(R.id.dlg_txt_error);
        txt.setText(message);

        alertDialog.setCancelable(true);

        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        alertDialog.show();
    }

    /**
     * The caller's listener runs when OK is pressed, and the dialog is then dismissed by
     * AlertDialog's default button handling; cancelling with back or outside touch skips the
     * listener.
     */
    public static void showAlertDialogWithAction(Context ctx, String title, String message, DialogInterface.OnClickListener onOkClick) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        View vw = ((Activity) ctx).getLayoutInflater().inflate(R.layout.dialog_alert, null);
        alertDialog.setView(vw);

        TextView txtTlt = vw.findViewById(R.id.dlg_txt_tit_alert);
        txtTlt.setText(title);

        TextView txt = vw.findViewById(R.id.dlg_txt_alert);
        txt.setText(message);

        alertDialog.setCancelable(true);

        alertDialog.setPositiveButton("OK", onOkClick);

        alertDialog.show();
    }

    /**
     * Not cancelable, so back and outside touches do nothing; the dialog only closes through one
     * of the two caller-labelled buttons, and each runs its own listener.
     */
    public static void showAlertDialogWithAction(Context ctx, String title, String message, String txtButtonPositive,
                                                 DialogInterface.OnClickListener onClickListenerPositive,
                                                 String txtButtonNegative,
                                                 DialogInterface.OnClickListener onClickListenerNegative) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        View vw = ((Activity) ctx).getLayoutInflater().inflate(R.layout.dialog_alert, null);
        alertDialog.setView(vw);

        TextView txtTlt = vw.findViewById(R.id.dlg_txt_tit_alert);
        txtTlt.setText(title);

        TextView txt = vw.findViewById(R.id.dlg_txt_alert);
        txt.setText(message);

        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton(txtButtonPositive, onClickListenerPositive);

        alertDialog.setNegativeButton(txtButtonNegative, onClickListenerNegative);

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }


    /**
     * FragmentManager version of the success dialog; it uses the SUCCESS branch of onCreateDialog.
     */
    public static void showSuccessDialog(String title, String message, FragmentManager fragmentManager) {
        DialogUtils dialog = DialogUtils.newInstance(title, message, DialogType.SUCCESS);
        dialog.show(fragmentManager, DialogUtils.TAG);
    }

    public static void showErrorDialog(String title, String message, FragmentManager fragmentManager) {
        DialogUtils dialog = DialogUtils.newInstance(title, message, DialogType.ERROR);
        dialog.show(fragmentManager, DialogUtils.TAG);
    }

    /**
     * Confirmation with an image from resId; the checkbox of the confirm layout is always hidden
     * here. The shown dialog is returned so the caller can dismiss it or reach its views.
     */
    public static AlertDialog showConfirmDialog(Context ctx, String title, String message, String txtButtonPositive,
                                                DialogInterface.OnClickListener onClickListenerPositive,
                                                String txtButtonNegative,
                                                DialogInterface.OnClickListener onClickListenerNegative, @DrawableRes @Nullable int resId) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        View vw = ((Activity) ctx).getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        alertDialog.setView(vw);

        ImageView image = vw.findViewById(R.id.dlg_ivw_image);
        image.setImageResource(resId);

        TextView txtTlt = vw.findViewById(R.id.dlg_txt_tit_confirm);
        txtTlt.setText(title);

        TextView txt = vw.findViewById(R.id.dlg_txt_confirm);
        txt.setText(message);

        CheckBox checkBox = vw.findViewById(R.id.checkBox);
        checkBox.setVisibility(View.GONE);

        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton(txtButtonPositive, onClickListenerPositive);

        alertDialog.setNegativeButton(txtButtonNegative, onClickListenerNegative);

        AlertDialog dialog = alertDialog.create();
        dialog.show();
        return dialog;
    }

    /**
     * The empty string literal makes Java pick the String overload rather than the int resId one,
     * so this forwards to the checkbox variant with no checkbox text, which hides the checkbox; no
     * image is set.
     */
    public static AlertDialog showConfirmDialog(Context ctx, String title, String message, String txtButtonPositive,
                                                DialogInterface.OnClickListener onClickListenerPositive,
                                                String txtButtonNegative,
                                                DialogInterface.OnClickListener onClickListenerNegative) {
        return showConfirmDialog(ctx, title, message, txtButtonPositive,
                onClickListenerPositive,
                txtButtonNegative,
                onClickListenerNegative, "");
    }

    public static AlertDialog showConfirmDialog(Context ctx, String title, String message, String txtButtonPositive,
                                                DialogInterface.OnClickListener onClickListenerPositive,
                                                String txtButtonNegative,
                                                DialogInterface.OnClickListener onClickListenerNegative, String checkBoxText) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        View vw = ((Activity) ctx).getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        alertDialog.setView(vw);

        TextView txtTlt = vw.findViewById(R.id.dlg_txt_tit_confirm);
        txtTlt.setText(title);
        TextView txt = vw.findViewById(R.id.dlg_txt_confirm);
        txt.setText(message);
        CheckBox checkBox = vw.findViewById(R.id.checkBox);
        // Example: passing "Don't ask again" makes the checkbox visible with that label, while
        // passing "" takes the else branch and removes it from the layout with GONE.
        if (!checkBoxText.isEmpty()) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText(checkBoxText);
        } else {
            checkBox.setVisibility(View.GONE);
        }
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton(txtButtonPositive, onClickListenerPositive);

        alertDialog.setNegativeButton(txtButtonNegative, onClickListenerNegative);

        AlertDialog dialog = alertDialog.create();
        dialog.show();
        return dialog;
    }

    /**
     * Not cancelable text prompt; text pre-fills the field when not null, inputHint shows when it
     * is empty, and nullable decides whether an empty value may be confirmed. Both buttons hide
     * the soft keyboard before running the caller's callback.
     */
    public static AlertDialog showInputTextDialog(Context ctx, String title, final String text,
                                                  final String inputHint, final boolean nullable,
                                                  String txtButtonPositive,
                                                  final OnClickResultListener onClickListenerPositive,
                                                  String txtButtonNegative,
                                                  DialogInterface.OnClickListener onClickListenerNegative) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        final View vw = ((Activity) ctx).getLayoutInflater().inflate(R.layout.dialog_input_text, null);
        alertDialog.setView(vw);

        TextView txtTlt = vw.findViewById(R.id.dlg_txt_tit_confirm);
        txtTlt.setText(title);

        final EditText et = vw.findViewById(R.id.dlg_input_text);
        et.setHint(inputHint);
        et.requestFocus();
        if(text!=null) et.setText(text);

        alertDialog.setCancelable(false);

        // Kept as a final local so both button listeners can hide the keyboard the dialog opened.
        final InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The positive listener reads the field at click time and hands the string to the caller's
        // OnClickResultListener, not a DialogInterface listener; a null callback just closes the
        // dialog.
        alertDialog.setPositiveButton(txtButtonPositive, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                imm.hideSoftInputFromWindow(vw.getWindowToken(), 0);
                if(onClickListenerPositive!=null) onClickListenerPositive.onClickResult(et.getText().toString());
                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton(txtButtonNegative, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The keyboard is hidden first, using the window token of the inflated view, so it
                // does not stay on screen after the dialog goes away.
                imm.hideSoftInputFromWindow(vw.getWindowToken(), 0);
                if(onClickListenerNegative!=null) onClickListenerNegative.onClick(dialog, which);
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = alertDialog.create();
        dialog.show();

        // Focus is asked for again once the dialog is shown and the field belongs to its window,
        // then the keyboard is forced open for typing.
        et.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // AlertDialog only creates its buttons when it is shown, so getButton has to come after
        // show; called earlier it would return null.
        final Button btnConfirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // When nullable is false the confirm button starts enabled only if text was prefilled. It
        // is enabled by the watcher on an edit and disabled again whenever the field
        // becomes empty.
        if(!nullable){
            btnConfirm.setEnabled(et.getText().length() > 0);

            // Only allows confirming once some text has been typed
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after every edit, so deleting the last character disables confirm again
                    // and typing one character re-enables it.
                    btnConfirm.setEnabled(s!=null && s.length()>0);
                }
            });
        }

        return dialog;
    }

    /**
     * Shows any RecyclerView adapter in a vertical list with a title and a close icon. The caller
     * fills and owns the adapter; the returned dialog lets the caller dismiss it from item clicks.
     */
    public static AlertDialog showDialogGenericList(Context ctx, String title, RecyclerView.Adapter adapter){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        final View vw = ((Activity) ctx).getLayoutInflater().inflate(R.layout.dialog_generic_list, null);
        alertDialog.setView(vw);

        TextView txtTlt = vw.findViewById(R.id.dialog_generic_list_title);
        txtTlt.setText(title);
        final ImageButton closeButton = vw.findViewById(R.id.dialog_generic_list_btn_close);

        // Tints the close icon white; SRC_ATOP paints the color only where the icon is opaque, so
        // its shape is kept.
        int color = ResourcesUtil.getColorFromResources(ctx, R.color.white);
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, mode);
        closeButton.getDrawable().setColorFilter(colorFilter);

        final RecyclerView list = vw.findViewById(R.id.dialog_generic_list_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx);
        list.setLayoutManager(layoutManager);

        list.setAdapter(adapter);
        list.setHasFixedSize(true);
        list.getAdapter().notifyDataSetChanged();

        // With cancel disabled, the close button wired below is the only built-in way to leave
        // this dialog.
        alertDialog.setCancelable(false);

        final AlertDialog dialog = alertDialog.create();
        // The listener is attached after create because it needs the dialog instance it dismisses.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

        return dialog;
    }

    /**
     * Mostra uma popup com um texto dentro
     * @param mContext
     *              Contexto referente a acitivity atual
     * @param message
     *              Mensagem a ser enviada dentro da activity de progresso
     * @param idImage
     *              Imagem que deseja colocar em cima do progresso de loading
     * @param interminate
     *              Se o progresso é indefinido ou nao
     */
    public static ProgressDialog createProgressDialog (Context mContext, String message, Integer idImage, boolean interminate) {
        // Not cancelable, so it stays until the caller dismisses it; interminate sets
        // ProgressDialog's indeterminate flag.
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setCancelable(false);
        dialog.setIndeterminate(interminate);
        // BadTokenException is thrown when the Activity window can no longer host a dialog; it is
        // logged and the method still goes on to set the content and return the unshown dialog.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            ExceptionManager.manageException("DialogUtils", "createProgressDialog", e);
        }
        // The custom layout is set after show, replacing the content ProgressDialog installs when
        // it is first shown.
        final View vw = ((Activity) mContext).getLayoutInflater().inflate(R.layout.dialog_loading, null);
        dialog.setContentView(vw);
        TextView txtMessage = vw.findViewById(R.id.dlg_loading_text_message);
        txtMessage.setText(message);
        ImageView imgView = vw.findViewById(R.id.dlg_loading_image);
        // A null idImage hides the image view entirely; otherwise that drawable is shown above the
        // message.
        if (idImage != null) {
            imgView.setImageResource(idImage);
        } else {
            imgView.setVisibility(View.GONE);
        }
        return dialog;
    }

    /**
     * Swaps the content of an existing progress dialog for a fresh loading layout with a new
     * message and image. The layout is inflated on the calling thread, but the view changes are
     * posted to the main looper so they run on the UI thread.
     */
    public static void setProgressDialog(final ProgressDialog progressDialog, Context ctx, final String message, final int idImage) {
        final View vw = ((Activity) ctx).getLayoutInflater().inflate(R.layout.dialog_loading, null);
        Handler mainHandler = new Handler(ctx.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                progressDialog.setContentView(vw);
                TextView txtMessage = vw.findViewById(R.id.dlg_loading_text_message);
                txtMessage.setText(message);
                ImageView imgView = vw.findViewById(R.id.dlg_loading_image);
                // Unlike createProgressDialog, the image is always set here, since idImage is a
                // primitive int and cannot be null.
                imgView.setImageResource(idImage);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Dialog de progresso simples
     */
    public static ProgressDialog showProgressDialog (Context mContext, String message, boolean interminate) {
        // Same show-then-replace order as createProgressDialog, but with the progress layout,
        // which has only a message and no image.
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setCancelable(false);
        dialog.setIndeterminate(interminate);
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            ExceptionManager.manageException("DialogUtils", "createProgressDialog", e);
        }
        final View vw = ((Activity) mContext).getLayoutInflater().inflate(R.layout.dialog_progress, null);
        dialog.setContentView(vw);
        TextView txtMessage = vw.findViewById(R.id.dlg_progress_text_message);
        txtMessage.setText(message);
        return dialog;
    }

    /**
     * Context-based success dialog; its OK button only closes it.
     */
    public static void showSuccessDialog(Context ctx, String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        View vw = ((Activity) ctx).getLayoutInflater().inflate(R.layout.dialog_success, null);
        alertDialog.setView(vw);

        TextView txtTlt = vw.findViewById(R.id.dlg_txt_tit_sucess);
        txtTlt.setText(title);

        TextView txt = vw.findViewById(R.id.dlg_txt_success);
        txt.setText(message);

        alertDialog.setCancelable(true);

        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        alertDialog.show();

    }

    /**
     * Runs okClick when OK is pressed; cancelling with back or an outside touch closes it without
     * calling okClick.
     */
    public static void showSuccessDialog(Context ctx, String title, String message, DialogInterface.OnClickListener okClick) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        View vw = ((Activity) ctx).getLayoutInflater().inflate(R.layout.dialog_success, null);
        alertDialog.setView(vw);

        TextView txtTlt = vw.findViewById(R.id.dlg_txt_tit_sucess);
        txtTlt.setText(title);

        TextView txt = vw.findViewById(R.id.dlg_txt_success);
        txt.setText(message);

        alertDialog.setCancelable(true);

        alertDialog.setPositiveButton("OK", okClick);

        alertDialog.show();

    }

    /**
     * Logs the lost connection, then shows a non-cancelable warning whose skip checkbox, if ticked
     * when OK is pressed, turns off GISagriMobileActivity.DIALOG_NOT_CONNECTION.
     */
    public static void showAlertNotConnectedDialog(Context ctx, String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        View vw = ((Activity) ctx).getLayoutInflater().inflate(R.layout.dialog_check_connetion, null);
        alertDialog.setView(vw);

        ExceptionManager.logInfo("Perda de conex\ufffdo WIFI, 3G/4G.");

        TextView txtTlt = vw.findViewById(R.id.dlg_txt_tit_alert_check);
        txtTlt.setText(title);

        TextView txt = vw.findViewById(R.id.dlg_txt_alert_check);
        txt.setText(message);

        // check always holds the checkbox of the most recently built connection dialog. This
        // listener reads the checkbox of its own dialog.
        final CheckBox skipCheck = vw.findViewById(R.id.skip);
        check = skipCheck;

        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // If the box is unticked, OK only closes the dialog and the flag keeps its
                        // value.
                        if (skipCheck.isChecked()) {
                            GISagriMobileActivity.DIALOG_NOT_CONNECTION = false;
                        }
                    }
                });

        alertDialog.show();
    }

    /**
     * Variant of the connection warning with the skip checkbox hidden, so the flag is never
     * changed; the shown dialog is returned so the caller can dismiss it.
     */
    public static AlertDialog showAlertDialogNotConnected(Context ctx, String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        View vw = ((Activity) ctx).getLayoutInflater().inflate(R.layout.dialog_check_connetion, null);
        alertDialog.setView(vw);

        TextView txtTlt = vw.findViewById(R.id.dlg_txt_tit_alert_check);
        txtTlt.setText(title);

        TextView txt = vw.findViewById(R.id.dlg_txt_alert_check);
        txt.setText(message);

        check = vw.findViewById(R.id.skip);

        check.setVisibility(View.GONE);

        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // Builder.show creates and shows the dialog in one step and returns it.
        return alertDialog.show();
    }

    /**
     * Public and static, written by both connection dialogs; after showAlertDialogNotConnected it
     * points to a hidden checkbox.
     */
    public static CheckBox check;

    /**
     * Tip dialog with a title, a description, optional yes and no buttons and an optional
     * horizontal row of action buttons. Each action closes the dialog after running its own
     * listener.
     */
    public static void showTipDialog(Context ctx, String title, String message,
                                     List<TipButtonAction> actions,
                                     String yesButtonText, DialogInterface.OnClickListener yesClick,
                                     String noButtonText, DialogInterface.OnClickListener noClick) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        View vw = ((Activity) ctx).getLayoutInflater().inflate(R.layout.dialog_tip, null);
        alertDialog.setView(vw);

        TextView txtTlt = vw.findViewById(R.id.dlg_tip_title);
        txtTlt.setText(title);

        TextView txtDsc = vw.findViewById(R.id.dlg_tip_description);
        txtDsc.setText(message);

        final RecyclerView recyclerView = vw.findViewById(R.id.dlg_tip_actions);

        alertDialog.setCancelable(true);

        // A button is only added when its listener is non-null, so passing null removes the button
        // even if a label is given.
        if (yesClick != null) {
            alertDialog.setPositiveButton(yesButtonText, yesClick);
        }
        if (noClick != null) {
            alertDialog.setNegativeButton(noButtonText, noClick);
        }

        // The dialog is shown before the actions are wrapped, because each wrapper needs the
        // dialog to dismiss.
        final AlertDialog dialog = alertDialog.show();

        if (actions != null) {
            // Wraps each action so that the dialog is closed after it runs
            for (TipButtonAction tipButtonAction:actions) {
                // The TipButtonAction objects are changed in place; passing the same list again
                // wraps the already-wrapped listener, so the original runs and a dismiss is called
                // for each wrapping.
                final View.OnClickListener oldListener = tipButtonAction.getOnClickListener();
                tipButtonAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        oldListener.onClick(v);
                        dialog.dismiss();
                    }
                });
            }

            // The actions list is only shown and given an adapter when actions is not null.
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false));
            recyclerView.setAdapter(new TipActionsListAdapter(actions));
            recyclerView.setHasFixedSize(true);
        }
    }


    /**
     * Arguments go in a Bundle rather than in fields, so they survive when the framework rebuilds
     * the fragment; the enum is stored as Serializable and cast back in onCreateDialog.
     */
    private static DialogUtils newInstance(String title, String message, DialogType type) {
        DialogUtils dialog = new DialogUtils();

        Bundle args = new Bundle();
        args.putString(KEY_ARG_DIALOG_TITLE, title);
        args.putString(KEY_ARG_DIALOG_MESSAGE, message);
        args.putSerializable(KEY_ARG_DIALOG_TYPE, type);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Removes the window title, since the custom layouts carry their own title views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    /**
     * Rebuilds the dialog from the fragment arguments each time the fragment creates it, choosing
     * the layout by DialogType.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = null;
        String message = null;
        DialogType type = null;

        // With no arguments, title, message and type all stay null, so the final else branch shows
        // an empty message with an OK button.
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(KEY_ARG_DIALOG_TITLE);
            message = args.getString(KEY_ARG_DIALOG_MESSAGE);
            type = (DialogType) args.getSerializable(KEY_ARG_DIALOG_TYPE);
        }

        // Uses the host Activity for both the builder and the inflater, so the fragment must be
        // attached when this runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View vw;

        if (type == DialogType.ALERT){
            vw = inflater.inflate(R.layout.dialog_alert, null);
            builder.setView(vw);

            TextView txtTlt = vw.findViewById(R.id.dlg_txt_tit_alert);
            txtTlt.setText(title);

            TextView txt = vw.findViewById(R.id.dlg_txt_alert);
            txt.setText(message);

            builder.setCancelable(true);

            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
        }else if (type == DialogType.ERROR){
            vw = inflater.inflate(R.layout.dialog_error, null);
            builder.setView(vw);

            TextView txtTlt = vw.findViewById(R.id.dlg_txt_tit_error);
            txtTlt.setText(title);

            TextView txt = vw.findViewById(R.id.dlg_txt_error);
            txt.setText(message);

            builder.setCancelable(true);

            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
        }else if (type == DialogType.SUCCESS){
            vw = inflater.inflate(R.layout.dialog_success, null);
            builder.setView(vw);

            TextView txtTlt = vw.findViewById(R.id.dlg_txt_tit_sucess);
            txtTlt.setText(title);

            TextView txt = vw.findViewById(R.id.dlg_txt_success);
            txt.setText(message);

            builder.setCancelable(true);

            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

        }else if (type == DialogType.CONFIRM){

        }else{
            // Covers MESSAGE and a missing type: only the message is shown, with no custom layout
            // and no title.
            builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
        }

        return builder.create();
    }

    /**
     * Lists the items in a ListView through AlertListAdapter; item selections go to
     * callSelectedItem, and the non-cancelable dialog closes only with OK.
     */
    public static void showAletListDialog(Context context, List list,CallSelectedItem callSelectedItem) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        AlertListAdapter adapter = new AlertListAdapter(context, list);

        View customView = LayoutInflater.from(context).inflate(R.layout.dialog_box_alert, null, false);

        ListView listView = (ListView) customView.findViewById(R.id.list);
        listView.setAdapter(adapter);

        // The click callback is set on the adapter, not on the ListView, so the adapter decides
        // what an item click passes on.
        adapter.setOnItemClick(callSelectedItem);

        alertDialog.setView(customView);
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        alertDialog.show();
    }

    /**
     * Shows file details in a list with OK, an optional update button and a remove button, each
     * running the caller's listener.
     */
    public static void showFileInfoDialog(Context context,
            ArrayList list,
            DialogInterface.OnClickListener atualizarClickListener,
            DialogInterface.OnClickListener deletarClickListener) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        InfoFileAdapter adapter = new InfoFileAdapter(context, list);

        View customView = LayoutInflater.from(context).inflate(R.layout.dialog_info_file, null, false);

        ListView listView = (ListView) customView.findViewById(R.id.list);
        listView.setAdapter(adapter);

        alertDialog.setView(customView);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // The update button is only added when PreferenceManager reports no sync center.
        if(!PreferenceManager.hasSyncCenter()){
            alertDialog.setNegativeButton(context.getString(R.string.atualizar), atualizarClickListener);
        }
        // The remove button is always added, in the neutral slot.
        alertDialog.setNeutralButton(context.getString(R.string.edit_btn_txt_remove), deletarClickListener);

        alertDialog.show();
    }
}
