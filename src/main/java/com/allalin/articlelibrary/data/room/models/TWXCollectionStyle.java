/*
 * Room entity and Parcelable for a collection style row: colors, background image, scroll
 * direction, paddings, spacings, column count and flags. No constructor is declared, so Room fills
 * it through the implicit no-argument constructor and the public fields. The getters only return
 * fields.
 */
package com.allalin.articlelibrary.data.room.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * How a collection screen lays out its cells (table collection_styles). Java, since callers read
 * its members both as fields and through getters.
 */
@Entity(tableName = "collection_styles")
public class TWXCollectionStyle implements Parcelable {
    /**
     * The only primary key, so an insert with an existing id replaces the row even if its
     * project_id differs.
     */
    @PrimaryKey @NonNull public String id;
    @ColumnInfo(name = "project_id") public String projectId;
    @ColumnInfo(name = "background_color") public String backgroundColor;
    @ColumnInfo(name = "background_image") public String backgroundImage;
    @ColumnInfo(name = "text_color") public String textColor;
    @ColumnInfo(name = "scroll_direction") public String scrollDirection;
    /**
     * The paddings are floats, while the spacings below are doubles.
     */
    @ColumnInfo(name = "padding_top") public float paddingTop;
    @ColumnInfo(name = "padding_bottom") public float paddingBottom;
    @ColumnInfo(name = "padding_left") public float paddingLeft;
    @ColumnInfo(name = "padding_right") public float paddingRight;
    @ColumnInfo(name = "spacing_horizontal") public double spacingHorizontal;
    @ColumnInfo(name = "spacing_vertical") public double spacingVertical;
    /**
     * A primitive, so a fresh object holds 0 until Room or a caller sets it.
     */
    @ColumnInfo(name = "number_of_columns") public int numberOfColumns;
    @ColumnInfo(name = "show_scrollbars") public boolean showScrollbars;
    /**
     * Has no getter, like the background fields, so it can only be read as a field.
     */
    @ColumnInfo(name = "allow_swiping_in_detail_view") public boolean allowSwipingInDetailView;

    public String getTextColor() {
        return textColor;
    }

    public String getScrollDirection() {
        return scrollDirection;
    }

    public float getPaddingTop() {
        return paddingTop;
    }

    public float getPaddingBottom() {
        return paddingBottom;
    }

    public float getPaddingLeft() {
        return paddingLeft;
    }

    public float getPaddingRight() {
        return paddingRight;
    }

    public double getSpacingHorizontal() {
        return spacingHorizontal;
    }

    public double getSpacingVertical() {
        return spacingVertical;
    }

    public int getNumberOfColumns() {
        return numberOfColumns;
    }

    public boolean getShowScrollbars() {
        return showScrollbars;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        TWXParcelCreator.write(this, dest);
    }

    /**
     * Pairs with writeToParcel, so Android can rebuild the style from a Parcel by this field's
     * name; both go through TWXParcelCreator.
     */
    public static final Creator<TWXCollectionStyle> CREATOR = new TWXParcelCreator<>(TWXCollectionStyle.class);
}
