/*
 * Holds one user's profile values, either passed in directly or read from a JSON object. The JSON
 * constructor first sets defaults, then reads each key in its own try. A key that is missing or of
 * the wrong type leaves only that field at its default, and the other fields are still read.
 */
package com.norratro.kakao;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;

import org.json.JSONException;
import org.json.JSONObject;

public final class GgeeKakaoUserData implements noSdkProguardInterface {

    private String mUserId;
    private String mHashId;
    private String mNickName;
    private String mImageUrl;
    private boolean mIsMessageBlocked;
    private boolean mIsSupportedDevice;

    GgeeKakaoUserData(
        final String userId,
        final String hashId,
        final String nickname,
        final String imageUrl,
        final boolean blocked,
        final boolean supported) {
        mUserId = userId;
        mHashId = hashId;
        mNickName = nickname;
        mImageUrl = imageUrl;
        mIsMessageBlocked = blocked;
        mIsSupportedDevice = supported;
    }

    /**
     * Defaults are empty strings, not blocked, and supported; supported stays true unless
     * "supported_device" is present and boolean.
     */
    GgeeKakaoUserData(final JSONObject jsonObject) {
        mUserId = "";
        mHashId = "";
        mNickName = "";
        mImageUrl = "";
        mIsMessageBlocked = false;
        mIsSupportedDevice = true;
        
        try {
            try{
                mUserId = jsonObject.getString("user_id");
            }catch(JSONException je){}
            
            try{
                mHashId = jsonObject.getString("hashed_talk_user_id");
            }catch(JSONException je){}
            
            try{
                // A non-empty "friend_nickname" wins over "nickname". For
                // {"friend_nickname":"","nickname":"A"} the result is "A". If neither key can be
                // read, the nickname stays "".
                if ( jsonObject.has("friend_nickname") && jsonObject.getString("friend_nickname").length() != 0){
                    mNickName = jsonObject.getString("friend_nickname");
                }else{
                    mNickName = jsonObject.getString("nickname");
                }
            }catch(JSONException je){}

            try{
                mImageUrl = jsonObject.getString("profile_image_url");
            }catch(JSONException je){}

            try{
                mIsMessageBlocked = jsonObject.getBoolean("message_blocked");
            }catch(JSONException je){}

            try{
                mIsSupportedDevice = jsonObject.getBoolean("supported_device");
            }catch(JSONException je){}
            
        } catch (Exception e) {
            RuntimeLog.e("GgeeKakaoUserData make error", e);
        }
    }
    
    public String getUserId() {
        return mUserId;
    }
    public String getHashId() {
        return mHashId;
    }
    public String getNickname() {
        return mNickName;
    }
    public String getImageUrl() {
        return mImageUrl;
    }
    public boolean isMessageBlocked() {
        return mIsMessageBlocked;
    }
    public boolean isSupportedDevice() {
        return mIsSupportedDevice;
    }
    
    /**
     * Returns all six fields on one line, ending in a newline.
     */
    public String toString(){
        String result = "";
        
        result += "userid:" + mUserId + ", hashid:" + mHashId + ", nickname:" + mNickName + ", imageurl:" + mImageUrl + 
                  ", blocked:" + mIsMessageBlocked + ", supported:" + mIsSupportedDevice+ "\n";
        
        return result;
    }
}
