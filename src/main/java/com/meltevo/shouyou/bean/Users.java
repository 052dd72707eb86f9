/*
 * Keeps saved accounts as a JSON array of {username, password} objects in the private
 * SharedPreferences file "07073USER" under the key "USERLIST". The constructor loads the array
 * once. Each change builds a new array, and saveUser stores it both in memory and in preferences,
 * so later calls see the update. New accounts are appended, so the last entry is the most recently
 * added.
 */
package com.meltevo.shouyou.bean;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Users {

    /**
     * Stays null when the stored string is not valid JSON. Otherwise it holds the loaded array, or
     * an empty one when nothing is stored.
     */
    private JSONArray users;
    private SharedPreferences sp;

    public Users(Context context) {
        // 用户登录信息

        sp = context.getSharedPreferences("07073USER",
                Context.MODE_PRIVATE);

        String userStr = sp.getString("USERLIST", "");

        if (userStr != null && !userStr.equals("")) {
            try {
                users = new JSONArray(userStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            users = new JSONArray();
        }

    }

    public JSONArray getUser() {
        return users;
    }

    public void addUser(String username, String pwd) {

        JSONArray newUsers = users;
        try {
            // An existing username is dropped first and then appended again, so there are no
            // duplicates and that account moves to the end. For example, [a, b, c] with
            // addUser("a") becomes [b, c, a].
            if (isUserExist(username)) {
                newUsers = new JSONArray();
                try {
                    for (int i = 0, length = users.length(); i < length; i++) {
                        JSONObject user = users.getJSONObject(i);
                        if (user.getString("username").equals(username)) {
                            continue;
                        } else {
                            newUsers.put(user);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            JSONObject jo = new JSONObject();
            jo.put("username", username);
            jo.put("password", pwd);

            newUsers.put(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        saveUser(newUsers);

    }

    /**
     * An entry is rewritten only when the username matches and the password differs, and it keeps
     * its place in the list. The list is saved even when nothing changed.
     */
    public void updateUser(String username, String pwd) {

        try {

            JSONArray newUsers = new JSONArray();

            for (int i = 0, length = users.length(); i < length; i++) {
                JSONObject user = users.getJSONObject(i);
                if (user.getString("username").equals(username)
                        && !user.getString("password").equals(pwd)) {
                    JSONObject u = new JSONObject();
                    u.put("username", username);
                    u.put("password", pwd);
                    newUsers.put(u);
                    continue;
                } else {
                    newUsers.put(user);
                }
            }

            saveUser(newUsers);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes every entry with this username. An unknown name saves the list unchanged.
     */
    public void delUser(String username) {

        JSONArray newUsers = new JSONArray();
        try {
            for (int i = 0, length = users.length(); i < length; i++) {
                JSONObject user = users.getJSONObject(i);
                if (user.getString("username").equals(username)) {
                    continue;
                } else {
                    newUsers.put(user);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        saveUser(newUsers);

    }

    /**
     * A null list, or a malformed entry that throws, counts as not found.
     */
    private boolean isUserExist(String username) {
        if (users != null) {
            try {
                for (int i = 0, length = users.length(); i < length; i++) {
                    JSONObject user = users.getJSONObject(i);
                    if (user.getString("username").equals(username)) {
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

        return users.toString();
    }

    /**
     * commit writes synchronously before returning, and the in-memory array is replaced first.
     */
    private void saveUser(JSONArray newUsers) {
        users = newUsers;
        final SharedPreferences.Editor edit = sp.edit();
        edit.putString("USERLIST", newUsers.toString());
        edit.commit();
    }
}
