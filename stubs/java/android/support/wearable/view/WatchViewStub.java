// Stand-in for the Wear support library's WatchViewStub: a FrameLayout that inflates its round
// layout on a round screen and its rect layout otherwise, once attached to its window, then tells
// its OnLayoutInflatedListener.
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.wearable.R;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private final int mRectLayout;
    private final int mRoundLayout;
    private OnLayoutInflatedListener mListener;
    private boolean mInflated = false;

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WatchViewStub);
        mRectLayout = a.getResourceId(R.styleable.WatchViewStub_rectLayout, 0);
        mRoundLayout = a.getResourceId(R.styleable.WatchViewStub_roundLayout, 0);
        a.recycle();
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        mListener = listener;
        if (mInflated && listener != null) {
            listener.onLayoutInflated(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mInflated) {
            mInflated = true;
            // Roundness comes from the configuration here, once the view is attached; the
            // library's WatchViewStub takes it from the window insets in onApplyWindowInsets.
            boolean round = getResources().getConfiguration().isScreenRound();
            LayoutInflater.from(getContext()).inflate(round ? mRoundLayout : mRectLayout, this);
            if (mListener != null) {
                mListener.onLayoutInflated(this);
            }
        }
    }
}
