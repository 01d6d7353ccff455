/*
 * Plain record of one music track; every field, including id and duration, is held as a String.
 */
package com.evnenex.music;

/**
 * Music Entity 'id','album_id','data','display_name','title','artist'
 */
public class Music {
    public String id;
    public String album_id;
    public String data;//path
    public String display_name;
    public String title;
    public String artist;
    public String duration;
}
