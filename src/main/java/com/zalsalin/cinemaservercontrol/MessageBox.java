/*
 * Shows a one-button alert dialog with a title, a message and an info or error icon, built either
 * from strings or from string resource IDs. The constructor chooses the Material light alert theme
 * on Lollipop and later, otherwise the default theme. It keeps a single builder, and each show
 * call reconfigures that same builder before showing it.
 */
package com.zalsalin.cinemaservercontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MessageBox {
    private AlertDialog.Builder builder = null;
    public static final int ICON_INFO  = 0;
    public static final int ICON_ERROR = 1;
    public MessageBox(Context context){
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        }else{
            builder = new AlertDialog.Builder(context);
        }
    }
    /**
     * Any icon code other than ICON_ERROR falls back to the info icon.
     */
    private void setIcon(int icon){
        switch(icon){
            case ICON_INFO:
                builder.setIcon(android.R.drawable.ic_dialog_info);
                break;
            case ICON_ERROR:
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                break;
            default:
                builder.setIcon(android.R.drawable.ic_dialog_info);
                break;
        }
    }
    public void show(String strTitle, String strMessage, int icon){
        builder.setTitle(strTitle).
                setMessage(strMessage).
                setPositiveButton(R.string.msg_box_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        setIcon(icon);

        builder.show();
    }
    /**
     * Takes resource IDs instead of strings, so the texts are resolved from the builder's context.
     */
    public void show(int msgTitleID, int msgMessageID, int icon){
        builder.setTitle(msgTitleID).
                setMessage(msgMessageID).
                setPositiveButton(R.string.msg_box_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        setIcon(icon);

        builder.show();
    }
}
