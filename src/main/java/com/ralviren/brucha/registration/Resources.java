/*
 * Holds the app's display strings as public static fields and fills them from tag/value lists.
 * init must set resourceClass before the first getInstance, because the constructor reflects over
 * that class. Once the instance exists, each public field of resourceClass holds its own name and
 * ids lists those names. setResources overwrites fields by tag, and initMap adds the ids to a
 * request map as numbered "tag[n]" entries.
 */
package com.ralviren.brucha.registration;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Resources {

    public static String webcam_off_informer;
    public static String turn_cam_on;
    public static String turn_cam_off;
    public static String cam_not_use;
    public static String skip;
    public static String get_www_login_code;
    public static String not_found;
    public static String old_pass_error;
    public static String enter_name;
    public static String go;
    public static String users;
    public static String report_abuse;
    public static String app_users;
    public static String network_users;
    public static String block_person;
    public static String search;
    public static String country;
    public static String any_country;
    public static String now_chatting_with;
    public static String popularity;
    public static String yes;
    public static String no;
    public static String like_vote;
    public static String installed;
    public static String not_installed;
    public static String download;
    public static String install_google;
    public static String install_direct;
    public static String all_video;
    public static String photo;
    public static String use_audio_only;
    public static String video;
    public static String settings;
    public static String profile;
    public static String choose_video_source;
    public static String done;
    public static String reset;
    public static String use_front_cam;
    public static String use_back_cam;
    public static String new_pass_error;
    public static String new_pass;
    public static String old_password;
    public static String change_password;
    public static String name;
    public static String name_contain;
    public static String gender;
    public static String city;
    public static String chat;
    public static String age;
    public static String edit_your_profile;
    public static String male;
    public static String female;
    public static String friends_video;
    public static String text_to_speech;
    public static String microphone;
    public static String front_camera;
    public static String back_camera;
    public static String now_chatting_with_you;
    public static String new_version_available;
    public static String later;
    public static String im_text;
    public static String market;
    public static String welcome;
    public static String new_messages;
    public static String device_info;
    public static String delete_all_friends;
    public static String delete_from_friends;
    public static String delete_all_messages;
    public static String language_name_users;
    public static String sim_operator;
    public static String network_operator;
    public static String language;
    public static String any_language;
    public static String density;
    public static String unknown;
    public static String all;
    public static String only_friends;
    public static String delivered;
    public static String seen;
    private List<String> ids;
    private static Resources instance;
    private Map<String, String> resources = new HashMap<>();
    /**
     * This class is the one whose public fields are listed and written. For static fields,
     * Field.set ignores the object argument, so passing this makes no difference.
     */
    static Class resourceClass;


    public static void init(CurrentApplication app) {
        resourceClass = app.getResourcesClass();
    }

    protected Resources() {
        initIds();
    }

    public Map<String, String> getResources() {
        return resources;
    }

    public static Resources getInstance() {
        // The instance is created on the first call, which runs initIds. Later calls return the
        // same object.
        if (instance == null) instance = new Resources();
        return instance;
    }

    /**
     * getString throws on every call, so this method also throws every time.
     */
    public static String getStringResource(String id) throws ResourcesException {
        return getInstance().getString(id);
    }

    public void setResources(List<ResModel.ItemModel> items) {
        // The map is replaced with an empty one and this method never adds to it, so getResources
        // returns an empty map afterwards.
        resources = new HashMap<>();
        // Each item's tag names a public static field that receives its value
        for (ResModel.ItemModel item: items) {
            try {
                // A tag with no matching public field is logged and skipped, and the loop
                // continues with the next item.
                resourceClass.getField(item.tag).set(this, item.value);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public List<String> getIds() {
        return ids;
    }

    public String getString(String id) throws ResourcesException {
        throw new ResourcesException();
    }

    public Map<String, String> initMap(Map<String, String> map) {
        Map<String, String> res =  new HashMap<>();
        res.putAll(map);
        // Numbering is one-based. For ids ["webcam_off_informer", "turn_cam_on"], the result gets
        // tag[1]=webcam_off_informer and tag[2]=turn_cam_on. The input map is copied first, so the
        // caller's map is not changed.
        for(int i = 0; i<ids.size(); i++) {
            res.put("tag["+(i+1)+"]", ids.get(i));
        }
        return res;
    }

    private void initIds() {
        ids = new ArrayList<>();
        // getFields returns public fields, including inherited ones, in no guaranteed order. That
        // order decides the n in each "tag[n]".
        for (Field f: resourceClass.getFields()) {
            ids.add(f.getName());
            try {
                f.set(this, f.getName());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public static class ResourcesException extends Exception {
        public ResourcesException() {
            // The message tells callers not to use this method.
            super("Не используйте этот метод");
        }
    }
}
