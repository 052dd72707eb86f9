package com.meltevo.shouyou.bean;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Users {

    private JSONArray Users;
    private SharedPreferences sp;

    public Users(Context context) {
        // 用户登录信息

        sp = context.getSharedPreferences("07073USER",
                Context.MODE_PRIVATE);

        String userStr = sp.getString("USERLIST", "");

        if (userStr != null && !userStr.equals("")) {
            try {
                Users = new JSONArray(userStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Users = new JSONArray();
        }

    }

    public JSONArray getUser() {
        return Users;
    }

    public void addUser(String username, String pwd) {

        JSONArray newUser = Users;
        try {
            if (isUserExist(username)) {
                newUser = new JSONArray();
                try {
                    for (int i = 0, length = Users.length(); i < length; i++) {
                        JSONObject tmp = Users.getJSONObject(i);
                        if (tmp.getString("username").equals(username)) {
                            continue;
                        } else {
                            newUser.put(tmp);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            JSONObject jo = new JSONObject();
            jo.put("username", username);
            jo.put("password", pwd);

            newUser.put(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Users = newUser;
        saveUser(newUser.toString());

    }

    public void updateUser(String username, String pwd) {

        try {

            JSONArray newUser = new JSONArray();

            for (int i = 0, length = Users.length(); i < length; i++) {
                JSONObject tmp = Users.getJSONObject(i);
                if (tmp.getString("username").equals(username)
                        && !tmp.getString("password").equals(pwd)) {
                    JSONObject u = new JSONObject();
                    u.put("username", username);
                    u.put("password", pwd);
                    newUser.put(u);
                    continue;
                } else {
                    newUser.put(tmp);
                }
            }

            Users = newUser;
            saveUser(newUser.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void delUser(String username) {

        JSONArray newUser = new JSONArray();
        try {
            for (int i = 0, length = Users.length(); i < length; i++) {
                JSONObject tmp = Users.getJSONObject(i);
                if (tmp.getString("username").equals(username)) {
                    continue;
                } else {
                    newUser.put(tmp);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Users = newUser;
        saveUser(newUser.toString());

    }

    private boolean isUserExist(String username) {
        if (Users != null) {
            try {
                for (int i = 0, length = Users.length(); i < length; i++) {
                    JSONObject tmp = Users.getJSONObject(i);
                    if (tmp.getString("username").equals(username)) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public String toString() {

        return Users.toString();
    }

    private void saveUser(String userStr) {
        final SharedPreferences.Editor edit = sp.edit();
        edit.putString("USERLIST", userStr);
        edit.commit();
    }
}
