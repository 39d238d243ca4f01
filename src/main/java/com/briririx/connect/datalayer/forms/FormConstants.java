/*
 * String constants naming the user information form descriptor and its picture and thumbnail
 * fields.
 */
package com.briririx.connect.datalayer.forms;

public class FormConstants {
  
    public static final String kUserPictureFieldName = "picture";
    public static final String kUserPictureThumbnailFieldName = "picturethumbnail";
    public static final String kUserInformationFormDescriptorName = "user_information";

}
