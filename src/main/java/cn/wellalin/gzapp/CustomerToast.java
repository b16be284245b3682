/*
 * Builds a toast whose content is an inflated custom layout instead of the platform's default one.
 * A Maker creates the toast and inflates the view once. setColor and setGravity each return the
 * Maker so calls can be chained, and makeText sets the text, attaches the view and duration, and
 * returns the toast for the caller to show.
 */
package cn.wellalin.gzapp;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class CustomerToast extends Toast {
    /**
     * Private, so instances are made only through Maker.
     */
    private CustomerToast(Context context) {
        super(context);
    }

    public static Maker maker(Context context){
        return new Maker(context);
    }

    public static class Maker{
        private Context mContext;
        private CustomerToast mToast;
        private View mToastView;
        private TextView mTextMessage;
        public Maker(Context c){
            this.mContext = c;
            this.mToast = new CustomerToast(c);

            LayoutInflater inflater = LayoutInflater.from(c);
            // Inflated with no parent, so the view can be handed to the toast unattached in
            // makeText.
            this.mToastView = inflater.inflate(R.layout.toast_layout, null);

            this.mTextMessage = mToastView.findViewById(R.id.toastTextView);
        }
        /**
         * Gives the view a solid rounded background of backgroundColor and sets the message text
         * color; both arguments are packed ARGB color ints, not resource ids.
         */
        public Maker setColor(int textColor, int backgroundColor){
            // background color
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(backgroundColor);

            int radiusDP = 8;
            // The 8 dp radius is converted to pixels for the current screen, e.g. 16 px at density
            // 2.0.
            gradientDrawable.setCornerRadius(dip2px(mContext, radiusDP));

            this.mToastView.setBackground(gradientDrawable);

            // text color
            this.mTextMessage.setTextColor(textColor);
            return this;
        }
        public Maker setGravity(int gravity, int xOffset, int yOffset){
            this.mToast.setGravity(gravity, xOffset, yOffset);
            return this;
        }
        /**
         * The same toast and view are reused on every call, so a second call on one Maker also
         * changes the text of the toast it returned before.
         */
        public CustomerToast makeText(String text, int duration){
            this.mTextMessage.setText(text);
            this.mToast.setView(this.mToastView);
            this.mToast.setDuration(duration);

            return this.mToast;
        }

    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 8 dp at density 2.75 is 22.0,
        // plus 0.5 gives 22.5, which truncates to 22.
        return (int) (dpValue * scale + 0.5f);
    }
}
