/*
 * Stand-in for the like-button widget com.like.LikeButton, which no registry here serves: a
 * toggle that shows its state as a solid square, red when liked and light grey when not.
 */
package com.like;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LikeButton extends View {
    private boolean liked;

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFBDBDBD);
    }

    public boolean isLiked() {
        return liked;
    }

    /**
     * Unlike the library, tells no listener and plays no animation.
     */
    public void onClick(View view) {
        liked = !liked;
        setBackgroundColor(liked ? 0xFFE53935 : 0xFFBDBDBD);
    }
}
