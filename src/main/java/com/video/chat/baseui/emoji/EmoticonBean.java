/*
 * Parcelable value for one emoticon: its kind, a tag string used in mixed text and images, an
 * image resource id, and a code point used to show emoji.
 */
package com.video.chat.baseui.emoji;

import android.os.Parcel;
import android.os.Parcelable;

public class EmoticonBean implements Parcelable {
    //表情类型
    public enum TYPE {
        Unknow, SMILY, EMOJI, YAN_WORD,BACK_SAPCE;
    }
    //表情类型
    public TYPE type = TYPE.Unknow;
    //图文混排的标签
    public String string;
    //图片resId
    public int fileResId;
    //编码，用于emoji的显示
    public int codePoint;

    /**
     * Reads the fields in the order writeToParcel writes them, so changing one side alone
     * misaligns every later field. An ordinal past the end of TYPE keeps the default Unknow.
     */
    protected EmoticonBean(Parcel in) {
        int ord = in.readInt();
        TYPE[] types = TYPE.values();
        if (ord < types.length) {
            type = types[ord];
        }
        string = in.readString();
        fileResId = in.readInt();
        codePoint = in.readInt();
    }

    public static final Parcelable.Creator<EmoticonBean> CREATOR = new Parcelable.Creator<EmoticonBean>() {
        @Override
        public EmoticonBean createFromParcel(Parcel in) {
            return new EmoticonBean(in);
        }

        @Override
        public EmoticonBean[] newArray(int size) {
            return new EmoticonBean[size];
        }
    };

    protected EmoticonBean(TYPE type) {
        this.type = type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type is stored by ordinal, so reordering or inserting TYPE constants changes how
        // parcels already written are read.
        dest.writeInt(type.ordinal());
        dest.writeString(string);
        dest.writeInt(fileResId);
        dest.writeInt(codePoint);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
