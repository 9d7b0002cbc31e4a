/*
 * Closes the seller contact menu that OpenContactListClickListener opens on the same layout. It
 * slides the call, SMS and email buttons and their labels back together over 200 ms and fades the
 * backdrop out. When the email button's slide finishes, the list container is hidden and the
 * opener is shown again.
 */
package com.sydalia.www;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** کد بستن منوی راه‌های تماس با فروشنده **/
class CloseContactListClickListener implements View.OnClickListener {
    /**
     * The root view holding the menu; each child is looked up in it at click time.
     */
    private final View layout;

    CloseContactListClickListener(View view) {
        this.layout = view;
    }

    @Override
    public void onClick(View view) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Density converts the dp offsets below to pixels, so the positions match on any screen
        // density.
        MainActivity.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        ImageView btnCall = (ImageView) layout.findViewById(R.id.btnCall);
        ImageView btnSMS = (ImageView) layout.findViewById(R.id.btnSMS);
        ImageView btnEmail = (ImageView) layout.findViewById(R.id.btnEmail);

        TextView callText = (TextView) layout.findViewById(R.id.callText);
        TextView smsText = (TextView) layout.findViewById(R.id.smsText);
        TextView emailText = (TextView) layout.findViewById(R.id.emailText);

        // All six views go to the same -30 dp, which is -60 px at density 2, stacking them where
        // the menu collapses. The open positions, by contrast, are staggered.
        ObjectAnimator oaCall = ObjectAnimator.ofFloat(btnCall, "translationY", -30 * metrics.density);
        oaCall.setDuration(200);
        oaCall.start();

        ObjectAnimator oaCallText = ObjectAnimator.ofFloat(callText, "translationY", -30 * metrics.density);
        oaCallText.setDuration(200);
        oaCallText.start();

        ObjectAnimator oaSMS = ObjectAnimator.ofFloat(btnSMS, "translationY", -30 * metrics.density);
        oaSMS.setDuration(200);
        oaSMS.start();

        ObjectAnimator oaSMSText = ObjectAnimator.ofFloat(smsText, "translationY", -30 * metrics.density);
        oaSMSText.setDuration(200);
        oaSMSText.start();

        ObjectAnimator oaEmail = ObjectAnimator.ofFloat(btnEmail, "translationY", -30 * metrics.density);
        oaEmail.setDuration(200);
        oaEmail.start();

        ObjectAnimator oaEmailText = ObjectAnimator.ofFloat(emailText, "translationY", -30 * metrics.density);
        oaEmailText.setDuration(200);
        oaEmailText.start();

        // Added after start() but still in time, because the end callback only comes once the 200
        // ms run is over. Only the email animation swaps the wrappers, and all six animations
        // share that duration.
        oaEmail.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LinearLayout openContactListWrapper = (LinearLayout) layout.findViewById(R.id.openContactListWrapper);
                openContactListWrapper.setVisibility(View.VISIBLE);

                RelativeLayout contactListWrapper = (RelativeLayout) layout.findViewById(R.id.contactListWrapper);
                // GONE rather than INVISIBLE, so the closed list takes no layout space.
                contactListWrapper.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        LinearLayout contactListBG = (LinearLayout) layout.findViewById(R.id.contactListBG);
        ObjectAnimator oaContactListBG = ObjectAnimator.ofFloat(contactListBG, "alpha", 0f);
        oaContactListBG.setDuration(200);
        oaContactListBG.start();
    }
}
