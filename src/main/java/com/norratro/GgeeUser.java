package com.norratro;

/**
 * OpenSocialのユーザー情報
 */
public class GgeeUser {

    private String id;

    private String nickname;

    private String birthday;

    private String aboutMe;

    private String gender;

    private String bloodType;

    void set(String id, String nickname, String birthday, String aboutMe, String gender, String bloodType) {
        this.id = id;
        this.nickname = nickname;
        this.birthday = birthday;
        this.aboutMe = aboutMe;
        this.gender = gender;
        this.bloodType = bloodType;
    }

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public String getGender() {
        return gender;
    }

    public String getBloodType() {
        return bloodType;
    }
}
