/*
 * Resolves phone numbers against the device contacts to get a display name, a contact id, or a
 * photo as a Bitmap or Drawable. Name lookups query PhoneLookup directly. Photo lookups first find
 * a contact id with findContactId, then open the contact's photo stream, decode it, scale it and
 * pass it through CircleBitmap. The placeholder numbers "hidden" and "unknown", and empty numbers,
 * are never queried. Photo lookups fall back to the ic_account_circle resource when there is no
 * permission, no contact or no photo.
 */
package polis.app.callrecorder.core;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;

import java.io.InputStream;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;

public class ContactLookup
{
  private Context context;
  
  public ContactLookup(Context context)
  {
    this.context = context;
    // Enables AppCompat loading of vector drawables from resources. This is a process-wide static
    // setting, applied again on every construction.
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
  }
  
  /**
   * Strips every non-word character before the query, so "+12 (34)-5" becomes "12345". If several
   * contacts match, the last row's _id wins. It returns 0 when nothing matches or the query
   * throws, and callers treat 0 as no contact.
   */
  private int findContactId(String number)
  {
    String str = Uri.encode(number.replaceAll("[\\W]", ""));
    int result = 0;
      try
      {
          Cursor cursor = this.context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(str)), new String[] { "display_name", "_id" }, null, null, null);
          if (cursor != null) {
              while (cursor.moveToNext()) {
                  result = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
              }
              cursor.close();
          }
      }
      catch (Exception e)
      {
          AppLog.log("Contacts", e.toString());
      }
    AppLog.log("Contacts", "phoneContactID = " + String.valueOf(result));
    return result;
  }
  
  /**
   * A null number is treated as "hidden" and returned as "hidden". An empty number or "unknown"
   * yields "unknown". Anything else yields the first match's display name, or "unknown" when there
   * is no match or reading fails.
   */
  public String lookupContactName(String number)
  {
    if (number == null) {
      number = "hidden";
    }
    String result = "unknown";
    if ((!number.isEmpty()) && (!number.contentEquals("")) && (!number.contentEquals("hidden")) && (!number.contentEquals("unknown")))
    {
      Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
      // The resolver may return a null cursor, in which case the result stays "unknown".
      Cursor cursor = this.context.getContentResolver().query(uri, new String[] { "display_name" }, null, null, null);
      if (cursor != null) {
          try
          {
              cursor.moveToFirst();
              if (cursor.getCount() > 0) {
                  result = cursor.getString(0);
              }
              cursor.close();

          }
          catch (Exception e)
          {
              AppLog.log("Contacts", e.toString());
          }
      }
    }
    if (number.contentEquals("hidden")) {
        return number;
    }
    return result;
  }
  
  /**
   * Requires READ_CONTACTS to be granted at call time. Without it, or with no matching contact or
   * photo, the method decodes the ic_account_circle resource instead.
   */
  public Bitmap lookupContactPhoto(String number)
  {
    boolean hasContactsPermission = false;
    if (ContextCompat.checkSelfPermission(this.context, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
        hasContactsPermission = true;
    }
    Bitmap bitmap = null;
    if ((hasContactsPermission) && (!number.contentEquals("")) && (!number.contentEquals("hidden")) && (!number.contentEquals("unknown"))) {
      int contactId = findContactId(number);
      if (contactId > 0) {
          InputStream stream = null;
          try
          {
              // The overload with the preferHighres flag exists only from API 14. Older platforms
              // use the plain thumbnail overload.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                  stream = ContactsContract.Contacts.openContactPhotoInputStream(this.context.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), true);
              } else {
                  stream = ContactsContract.Contacts.openContactPhotoInputStream(this.context.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
              }
              if (stream != null) {
                  bitmap = BitmapFactory.decodeStream(stream);
              }
              if (stream != null) {
                  stream.close();
              }
              if (bitmap != null) {
                  // Scales to a fixed 55 by 55 pixels without filtering, ignoring the original
                  // aspect ratio.
                  bitmap = Bitmap.createScaledBitmap(bitmap, 55, 55, false);
              }
              CircleBitmap cb = new CircleBitmap(bitmap);
              bitmap = cb.toCircle();
          }
          catch (Exception e)
          {
              AppLog.log("Contacts", e.toString());
              bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_account_circle);
          }
      }
    }
    Bitmap result = bitmap;

      if (bitmap == null) {
          result = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_account_circle);
      }
    return result;
  }
  
  /**
   * Starts from the ic_account_circle drawable and replaces it only when a photo is decoded.
   * Permission, placeholder and failure cases all return that default.
   */
  public Drawable lookupContactDrawable(String number)
  {
      boolean hasContactsPermission = false;
      Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_account_circle);
      if (ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
          hasContactsPermission = true;
      }
      if ((hasContactsPermission) && (!number.contentEquals("")) && (!number.contentEquals("hidden")) && (!number.contentEquals("unknown"))) {
          int contactId = findContactId(number);
          if (contactId > 0) {
              InputStream stream = null;
              try {
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                      stream = ContactsContract.Contacts.openContactPhotoInputStream(this.context.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), true);
                  } else {
                      stream = ContactsContract.Contacts.openContactPhotoInputStream(this.context.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
                  }
                  Bitmap bitmap = null;
                  if (stream != null) {
                      bitmap = BitmapFactory.decodeStream(stream);
                  }

                  if (stream != null) {
                      stream.close();
                  }
                  if (bitmap != null) {
                      bitmap = Bitmap.createScaledBitmap(bitmap, 65, 65, false);
                      CircleBitmap cb = new CircleBitmap(bitmap);
                      Bitmap circle = cb.toCircle();
                      // CircleBitmap is itself used as the Drawable, wrapping the circular 65 by
                      // 65 pixel bitmap.
                      drawable = new CircleBitmap(circle);
                  }
              }
              catch (Exception e) {
                  AppLog.log("Contacts", e.toString());
              }
          }
      }
      return drawable;
  }
}
