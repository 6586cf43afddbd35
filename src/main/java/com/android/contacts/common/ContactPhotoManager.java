/*
 * Fills an ImageView with a contact picture. loadThumbnail reads a photo blob from the contacts
 * Data table by row id and decodes it, and loadPhoto hands a uri straight to the view. Both fall
 * back to a LetterTile drawable when there is nothing to show. The tile takes its letter from the
 * DefaultImageRequest's display name. One shared instance serves every caller and keeps no state
 * between calls.
 */
package com.android.contacts.common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.ImageView;

/**
 * Puts contact photos into image views: the photo stored in the contacts provider, or a default
 * image, the first letter of the contact's name on a solid tile.
 */
public final class ContactPhotoManager {
    private static final int TILE_COLOR = 0xFF607D8B;
    private static final ContactPhotoManager INSTANCE = new ContactPhotoManager();

    /**
     * Every caller gets the one instance built at class load; the context argument is not used.
     */
    public static ContactPhotoManager getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Shows the photo stored under photoId, or the default image when there is none.
     */
    public void loadThumbnail(ImageView view, long photoId, boolean darkTheme, boolean isCircular,
                              DefaultImageRequest request) {
        byte[] photo = null;
        Cursor cursor = view.getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, "_id = ?",
                new String[] {String.valueOf(photoId)}, null);
        // A null cursor or a query with no matching row leaves photo null, so the letter tile is
        // shown; the cursor is closed before any decoding.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                photo = cursor.getBlob(0);
            }
            cursor.close();
        }
        if (photo != null) {
            view.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
        } else {
            view.setImageDrawable(new LetterTile(request, isCircular));
        }
    }

    /**
     * Shows the image at photoUri, or the default image for the request when there is no uri.
     */
    public void loadPhoto(ImageView view, Uri photoUri, boolean darkTheme,
                          DefaultImageRequest request) {
        if (photoUri != null) {
            view.setImageURI(photoUri);
        } else {
            // Here roundness comes from the request, and the tile is square when there is no
            // request; loadThumbnail takes it as a parameter instead.
            view.setImageDrawable(new LetterTile(request, request != null && request.isCircular));
        }
    }

    /**
     * The default image: the name's first letter, upper case, on a solid square or circle.
     */
    static final class LetterTile extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final String letter;
        private final boolean circular;

        LetterTile(DefaultImageRequest request, boolean circular) {
            String name = request == null ? null : request.displayName;
            // Only the first UTF-16 char is taken and upper-cased in the default locale, so
            // "alice" gives "A". A null request, or a null or empty name, gives "", and draw then
            // paints the tile with no letter.
            this.letter = TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase();
            this.circular = circular;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The colour is set again on every draw because the text step below leaves the shared
            // paint white.
            paint.setColor(TILE_COLOR);
            if (circular) {
                // The radius is half the shorter side, centred in the bounds: 80 by 60 bounds give
                // radius 30, so a non-square tile still gets a circle, not an oval.
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                        Math.min(bounds.width(), bounds.height()) / 2f, paint);
            } else {
                canvas.drawRect(bounds, paint);
            }
            paint.setColor(0xFFFFFFFF);
            // The text is half the bounds' height, e.g. 30 px on a 60 px tile.
            paint.setTextSize(bounds.height() / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            // ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down until the glyphs' vertical extent is centred on the tile.
            canvas.drawText(letter, bounds.exactCenterX(),
                    bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent because a circular tile leaves its corners undrawn.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
