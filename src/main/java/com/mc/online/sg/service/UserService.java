/*
 * Calls the account endpoint for the country held in CountryStore, with one method per server
 * action. Each method appends an action name and its fields to the inherited params, then sends
 * them with post, or with upload or uploadFile when files go along. The session token comes from
 * SessionManager.current, except in changePassword, which takes it as an argument.
 */
package com.mc.online.sg.service;

import android.content.Context;

import com.mc.online.sg.files.FileSource;
import com.mc.online.sg.model.setting.Setting;
import com.mc.online.sg.exception.NetworkException;
import com.mc.online.sg.data.CountryStore;
import com.mc.online.sg.data.SessionManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UserService extends RestService
{
    public UserService(Context context)
    {
        // The base URL is read once, at construction, from the current country.
        super(context, CountryStore.getInstance().country.getUrl());
    }

    /**
     * Retrieves list of schools from service.
     */
    public JSONObject getSchools() throws NetworkException, JSONException
    {
        // Params accumulate on the instance and nothing here resets them, so a second call on the
        // same object would also send the first call's action; a new UserService per call keeps
        // requests separate.
        addParam("action", "get_schools");
        return post();
    }

    /**
     * Save avatar to the server.
     */
    public JSONObject setAvatar(File avatar) throws NetworkException, JSONException
    {
        addParam("action", "set_avatar");
        addParam("token", SessionManager.current.getToken());
        // The action and token travel as multipart parts ahead of the avatar file.
        return uploadFile(avatar);
    }

    public JSONObject login(String username, String schoolId, String pass) throws NetworkException, JSONException
    {
        addParam("user_name", username);
        addParam("sch_id", schoolId);
        addParam("passwd", pass);
        addParam("action", "login");
        return post();
    }

    /**
     * Uploads resources to server.
     *
     * @return (JSONObject)service call result
     */
    public JSONObject uploadResources(FileSource path[], Setting setting) throws NetworkException, JSONException
    {
        addParam("action", "res_upload");
        addParam("token", SessionManager.current.getToken());
        if(setting != null)
        {
            // folder_id is sent only when the setting is not enabled, folder_name whenever a
            // setting is given; a null setting sends just action and token.
            if(setting.getEnabled() == false)
            {
                addParam("folder_id", setting.getFolderId());
            }
            addParam("folder_name", setting.getFolderName());
        }
        return upload(path);
    }

    /**
     * Calls logout service.
     */
    public JSONObject logout() throws NetworkException, JSONException
    {
        addParam("token", SessionManager.current.getToken());
        addParam("action", "logout");
        return post();
    }

    /**
     * Sends change password request to the server.
     */
    public JSONObject changePassword(String token, String oldPass, String newPass) throws NetworkException, JSONException
    {
        addParam("token", token);
        addParam("action", "change_passwd");
        addParam("passwd", oldPass);
        addParam("new_passwd", newPass);
        return post();
    }

    /**
     * Validate token.
     */
    public JSONObject validateToken() throws NetworkException, JSONException
    {
        addParam("token", SessionManager.current.getToken());
        addParam("action", "validate_token");
        return post();
    }
}
