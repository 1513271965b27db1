/*
 * Base activity that inflates the layout a subclass names and cross-fades between its content and
 * a loading animation. onCreate finds view_container and imv_loading by fixed ids, so every
 * subclass layout must contain both. Subclasses call showProgress(true) before background work and
 * showProgress(false) when it ends.
 */
package br.com.nordenia.wifinacidade.vendedor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public abstract class LoadingActivity extends AppCompatActivity {

    protected View mContainerView;
    protected ImageView mLoadingImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewResourceId());

        mContainerView = findViewById(R.id.view_container);

        mLoadingImageView = findViewById(R.id.imv_loading);
    }

    /**
     * Must name a layout that contains both view_container and imv_loading.
     */
    abstract int getContentViewResourceId();

    /**
     * Shows the loading animation and hides the content, or the reverse.
     */
    void showProgress(final boolean show) {

        // Both fades use the platform's short animation duration.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // A view being shown is made visible before it fades in; one being hidden goes only when
        // its fade ends, so it stays laid out while fading.
        if (!show) {
            mContainerView.setVisibility(View.VISIBLE);
        }
        mContainerView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mContainerView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        // The cast requires imv_loading's background to be an AnimationDrawable.
        AnimationDrawable animationDrawable = (AnimationDrawable) mLoadingImageView.getBackground();
        if (show) {
            // Restarting from the first frame makes each load begin the animation from the start.
            animationDrawable.setVisible(true, true);
            animationDrawable.start();
            mLoadingImageView.setVisibility(View.VISIBLE);
        } else {
            // Frames stop at once, while the image itself fades and goes GONE only when its fade
            // ends.
            animationDrawable.setVisible(false, true);
        }

        mLoadingImageView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoadingImageView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
