/*
 * Stores and reads back a single string value in a file under the external storage directory, as a
 * subclass of f. a() gates use on h.a with the write-storage permission and on the storage state
 * being "mounted". b() reads and a(String) writes, both inside synchronized(this) so the two
 * cannot interleave on one instance.
 */
package com.tencent.a.a.a.a;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

final class b
  extends f
{
  b(Context context)
  {
    super(context);
  }
  
  @Override
  protected final boolean a()
  {
    return (h.a(this.a, "android.permission.WRITE_EXTERNAL_STORAGE")) && (Environment.getExternalStorageState().equals("mounted"));
  }
  
  @Override
  protected final String b()
  {
    String result = null;
    synchronized (this)
    {
      File file = new File(Environment.getExternalStorageDirectory(), h.c(""));
      try
      {
        // Scans the lines and returns the second part of the first line that splits into exactly
        // two parts whose first part equals the h.c key. It returns null when no line matches or
        // reading throws IOException.
        Iterator<String> iterator = a_2.a(file).iterator();
        while (iterator.hasNext())
        {
          String[] parts = iterator.next().split("");
          if ((parts.length == 2) && (parts[0].equals(h.c(""))))
          {
            String message = "read mid from InternalStorage:" + parts[1];
            result = parts[1];
            break;
          }
        }
      }
      catch (IOException e) {}
    }
    return result;
  }
  
  @Override
  protected final void a(String value)
  {
    synchronized (this)
    {
      // a_2.a is called on the path before writing. FileWriter without append then overwrites the
      // file, so it holds only the latest key and value line, and any exception is dropped.
      a_2.a(Environment.getExternalStorageDirectory() + "" + h.c(""));
      File file = new File(Environment.getExternalStorageDirectory(), h.c(""));
      try
      {
        FileWriter fileWriter = new FileWriter(file);
        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
        bufferedWriter.write(h.c("") + "" + value);
        bufferedWriter.write("\n");
        bufferedWriter.close();
      }
      catch (Exception e) {}
    }
  }
}
