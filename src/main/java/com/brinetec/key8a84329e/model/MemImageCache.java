/*
 * Caches decoded bitmaps by file path through weak references, which the garbage collector may
 * clear. Cleared or recycled entries are decoded again from the file and cached anew.
 */
package com.brinetec.key8a84329e.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class MemImageCache extends HashMap<String, WeakReference<Bitmap>>
{
	public Bitmap loadImageFromPath(String imagePath)
	{	
		Bitmap b = null;
		if (containsKey(imagePath))
		{
			WeakReference<Bitmap> ref = get(imagePath);
			if (ref != null)
			{
				b = ref.get();
				if (b == null)
					remove(imagePath);
			}
		}
		if(b==null || b.isRecycled()==true)
		{
			b = BitmapFactory.decodeFile(imagePath);
			if(b!=null)
				put(imagePath, new WeakReference<Bitmap>(b));
		}
		return b;
	}

}
