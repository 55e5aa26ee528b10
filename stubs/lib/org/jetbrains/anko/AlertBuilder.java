// Stand-in for the Anko library (org.jetbrains.anko, not served by Maven Central): the dialog builder
// that this app's alert { } blocks configure. Declared in Java so callers may write both
// customView = v and setCustomView(v).
package org.jetbrains.anko;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public interface AlertBuilder<D extends DialogInterface> {
    Context getCtx();

    CharSequence getTitle();

    void setTitle(CharSequence title);

    int getTitleResource();

    void setTitleResource(int title);

    CharSequence getMessage();

    void setMessage(CharSequence message);

    int getMessageResource();

    void setMessageResource(int message);

    Drawable getIcon();

    void setIcon(Drawable icon);

    int getIconResource();

    void setIconResource(int icon);

    View getCustomView();

    void setCustomView(View view);

    boolean isCancelable();

    void setCancelable(boolean cancelable);

    void onCancelled(Function1<? super DialogInterface, Unit> handler);

    void positiveButton(String buttonText, Function1<? super DialogInterface, Unit> onClicked);

    void positiveButton(int buttonTextResource, Function1<? super DialogInterface, Unit> onClicked);

    void negativeButton(String buttonText, Function1<? super DialogInterface, Unit> onClicked);

    void negativeButton(int buttonTextResource, Function1<? super DialogInterface, Unit> onClicked);

    void items(List<? extends CharSequence> items, Function2<? super DialogInterface, ? super Integer, Unit> onItemSelected);

    D build();

    D show();
}
