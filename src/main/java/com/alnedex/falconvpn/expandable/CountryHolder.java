/*
 * Shows one country group row: a flag, the country title and an arrow that turns as the group
 * opens and closes. The library calls expand and collapse when the group's state changes, and each
 * replaces the arrow's animation with a 300 ms rotation that keeps its end angle.
 */
package com.alnedex.falconvpn.expandable;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnedex.falconvpn.MainActivity;
import com.alnedex.falconvpn.R;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.Locale;

public class CountryHolder extends GroupViewHolder {
    private ImageView arrow;
    private ImageView flagImg;
    private TextView countryName;

    CountryHolder(View itemView) {
        super(itemView);
        countryName = itemView.findViewById(R.id.country_title);
        flagImg = itemView.findViewById(R.id.country_flag);
        arrow = itemView.findViewById(R.id.img_arrow);
    }

    /**
     * The three setters replace the views found in the constructor, and later binding and
     * animation use whichever view was set last.
     */
    public void setCountryName(TextView countryName) {
        this.countryName = countryName;
    }

    public void setFlagImg(ImageView flagImg) {
        this.flagImg = flagImg;
    }

    public void setArrow(ImageView arrow) {
        this.arrow = arrow;
    }

    void setCountryTitle(ExpandableGroup genre) {
        // Groups of any other type leave the row's text and flag as they were.
        if (genre instanceof GenreCountry) {
            // The flag is found by name: the database code for the title is lowercased, so a code
            // such as FR looks for a mipmap named fr.
            String countryCode = MainActivity.sFalconDB.getCountryCode(genre.getTitle()).toLowerCase(Locale.ROOT);
            // "do" is a Java keyword and can't be a resource name
            if (countryCode.equals("do")) {
                countryCode = "dom";
            }
            // getIdentifier returns 0 when no mipmap has that name.
            int res = itemView.getResources().getIdentifier(countryCode, "mipmap",
                    itemView.getContext().getPackageName());
            countryName.setText(genre.getTitle());
            flagImg.setImageResource(res);
        }
    }

    @Override
    public void expand() {
        animateExpand();
    }

    @Override
    public void collapse() {
        animateCollapse();
    }

    private void animateExpand() {
        RotateAnimation rotate = new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        arrow.setAnimation(rotate);
        // The down arrow turned by 180 degrees shows as an up arrow in the open state.
        arrow.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
    }

    private void animateCollapse() {
        // Turns from 180 back to 360 degrees, which is the same angle the arrow had before the
        // group was opened.
        RotateAnimation rotate = new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        arrow.setAnimation(rotate);
        arrow.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
    }
}
