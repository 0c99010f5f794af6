package hu.selvilin.babylon;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One language of the init response. Travels to MainActivity and LanguageFragment as a Parcelable.
 */
public class Language implements Parcelable {

    private String code;
    private String flagUrl;
    private String mapUrl;
    private String text;
    private String message;

    public Language() {
    }

    private Language(Parcel in) {
        code = in.readString();
        flagUrl = in.readString();
        mapUrl = in.readString();
        text = in.readString();
        message = in.readString();
    }

    public static final Creator<Language> CREATOR = new Creator<Language>() {
        @Override
        public Language createFromParcel(Parcel in) {
            return new Language(in);
        }

        @Override
        public Language[] newArray(int size) {
            return new Language[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(flagUrl);
        dest.writeString(mapUrl);
        dest.writeString(text);
        dest.writeString(message);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFlagUrl() {
        return flagUrl;
    }

    public void setFlagUrl(String flagUrl) {
        this.flagUrl = flagUrl;
    }

    public String getMapUrl() {
        return mapUrl;
    }

    public void setMapUrl(String mapUrl) {
        this.mapUrl = mapUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
