// Stand-in for the Anko library (org.jetbrains.anko, not served by Maven Central): AlertBuilder on top
// of android.app.AlertDialog.Builder.
package org.jetbrains.anko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class AndroidAlertBuilder implements AlertBuilder<DialogInterface> {
    private final Context ctx;
    private final AlertDialog.Builder builder;
    private CharSequence title;
    private CharSequence message;
    private Drawable icon;
    private View customView;
    private boolean cancelable = true;

    public AndroidAlertBuilder(Context ctx) {
        this.ctx = ctx;
        this.builder = new AlertDialog.Builder(ctx);
    }

    @Override public Context getCtx() { return ctx; }
    @Override public CharSequence getTitle() { return title; }
    @Override public void setTitle(CharSequence title) { this.title = title; builder.setTitle(title); }
    @Override public int getTitleResource() { return 0; }
    @Override public void setTitleResource(int title) { setTitle(ctx.getText(title)); }
    @Override public CharSequence getMessage() { return message; }
    @Override public void setMessage(CharSequence message) { this.message = message; builder.setMessage(message); }
    @Override public int getMessageResource() { return 0; }
    @Override public void setMessageResource(int message) { setMessage(ctx.getText(message)); }
    @Override public Drawable getIcon() { return icon; }
    @Override public void setIcon(Drawable icon) { this.icon = icon; builder.setIcon(icon); }
    @Override public int getIconResource() { return 0; }
    @Override public void setIconResource(int icon) { builder.setIcon(icon); }
    @Override public View getCustomView() { return customView; }
    @Override public void setCustomView(View view) { this.customView = view; builder.setView(view); }
    @Override public boolean isCancelable() { return cancelable; }
    @Override public void setCancelable(boolean cancelable) { this.cancelable = cancelable; builder.setCancelable(cancelable); }

    @Override
    public void onCancelled(final Function1<? super DialogInterface, Unit> handler) {
        builder.setOnCancelListener(handler::invoke);
    }

    @Override
    public void positiveButton(String buttonText, final Function1<? super DialogInterface, Unit> onClicked) {
        builder.setPositiveButton(buttonText, (dialog, which) -> onClicked.invoke(dialog));
    }

    @Override
    public void positiveButton(int buttonTextResource, final Function1<? super DialogInterface, Unit> onClicked) {
        builder.setPositiveButton(buttonTextResource, (dialog, which) -> onClicked.invoke(dialog));
    }

    @Override
    public void negativeButton(String buttonText, final Function1<? super DialogInterface, Unit> onClicked) {
        builder.setNegativeButton(buttonText, (dialog, which) -> onClicked.invoke(dialog));
    }

    @Override
    public void negativeButton(int buttonTextResource, final Function1<? super DialogInterface, Unit> onClicked) {
        builder.setNegativeButton(buttonTextResource, (dialog, which) -> onClicked.invoke(dialog));
    }

    @Override
    public void items(List<? extends CharSequence> items, final Function2<? super DialogInterface, ? super Integer, Unit> onItemSelected) {
        CharSequence[] array = items.toArray(new CharSequence[0]);
        builder.setItems(array, (dialog, which) -> onItemSelected.invoke(dialog, which));
    }

    @Override public DialogInterface build() { return builder.create(); }

    @Override public DialogInterface show() { return builder.show(); }
}
