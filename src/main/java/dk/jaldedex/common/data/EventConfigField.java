/*
 * One column of an event display: a data string, a field id, a width and a text alignment stored
 * as a Gravity value. It travels between components as a Parcelable, writing and reading data,
 * fieldId, width and textAlign in that order, and builds the LinearLayout parameters for its
 * column.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.widget.LinearLayout;

import dk.jaldedex.common.helpers.BLUtils;

/**
 * Field config for event.
 */
public class EventConfigField implements Parcelable {

    private String data;
    private int fieldId;
    private int width;
    private int textAlign;

    public EventConfigField() {
        data = "";
        fieldId = 0;
        width = EventConfig.FIELD_WIDTH_AUTO;
        // 0 equals Gravity.NO_GRAVITY until setTextAlign is called.
        textAlign = 0;
    }

    public EventConfigField(Parcel parcel) {
        data = "";
        fieldId = 0;
        width = EventConfig.FIELD_WIDTH_AUTO;
        textAlign = 0;

        readFromParcel(parcel);
    }

    public static final Parcelable.Creator<EventConfigField> CREATOR = new Parcelable.Creator<EventConfigField>() {
        public EventConfigField createFromParcel(Parcel in) {
            return new EventConfigField(in);
        }

        public EventConfigField[] newArray(int size) {
            return new EventConfigField[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(data);
        parcel.writeInt(fieldId);
        parcel.writeInt(width);
        parcel.writeInt(textAlign);
    }

    /**
     * Reads must match the write order in writeToParcel exactly, since a parcel carries no field
     * names.
     */
    private void readFromParcel(Parcel parcel) {
        data = parcel.readString();
        fieldId = parcel.readInt();
        width = parcel.readInt();
        textAlign = parcel.readInt();
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getFieldId() {
        return fieldId;
    }

    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getTextAlign() {
        return textAlign;
    }

    /**
     * Matching ignores case, so "Right" gives Gravity.RIGHT; unknown text falls back to
     * Gravity.LEFT, and a null argument throws NullPointerException.
     */
    public void setTextAlign(String align) {
        if (align.equalsIgnoreCase("left")) {
            textAlign = Gravity.LEFT;
        }
        else if (align.equalsIgnoreCase("right")) {
            textAlign = Gravity.RIGHT;
        }
        else if (align.equalsIgnoreCase("center")) {
            textAlign = Gravity.CENTER;
        }
        else {
            textAlign = Gravity.LEFT;
        }
    }

    public LinearLayout.LayoutParams getLayoutParams() {
        // With automatic width the column gets BLUtils.px(0) and weight 1, so it takes a share of
        // the row's free space; a width of 80 instead gives BLUtils.px(80) with no weight.
        if (getWidth() == EventConfig.FIELD_WIDTH_AUTO) {
            return new LinearLayout.LayoutParams(BLUtils.px(getWidth()), LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        }

        return new LinearLayout.LayoutParams(BLUtils.px(getWidth()), LinearLayout.LayoutParams.WRAP_CONTENT);
    }
}
