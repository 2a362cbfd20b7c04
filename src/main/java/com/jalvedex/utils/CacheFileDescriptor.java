/*
 * Describes a file either inside the app's packaged assets or on disk, chosen at construction by
 * the asset flag, and offers one set of operations for both. Reads, lengths, media playback and
 * sound loading branch on that flag, using the AssetManager for assets and java.io.File otherwise.
 * Write, remove, move and mkdir act only on disk files and return false for assets. Existence and
 * directory checks for assets go through CacheManager's game cache.
 */
package com.jalvedex.utils;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.web.WebConstants;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class CacheFileDescriptor {
  private File file;
  private String assetName;
  /**
   * True when the descriptor names an asset path, in which case file is unset; disk descriptors
   * set file and leave assetName unset.
   */
  private boolean asset;
  
  @NonNull
  public static CacheFileDescriptor fromPriaContentUrl(@NonNull String url) {
    return url.startsWith("file:///android_asset/") ? 
      new CacheFileDescriptor(url.substring("file:///android_asset/".length())) :
      new CacheFileDescriptor(new File(CacheManager.getWebCache().getCacheDir(), url.substring(WebConstants.CONTENT_WEB_CACHE_PREFIX.length())));
  }
  
  public CacheFileDescriptor(String assetName) {
    this.assetName = assetName;
    this.asset = true;
  }
  
  public CacheFileDescriptor(File file) {
    this.file = file;
    this.asset = false;
  }
  
  public CacheFileDescriptor(File path, String name) {
    this.file = new File(path, name);
    this.asset = false;
  }
  
  @CheckForNull
  private InputStream openAssetInput() {
    InputStream instream = null;
    if (asset && assetName != null) {
      try {
        instream = Papaya.getApplicationContext().getAssets().open(assetName);
      } catch (IOException e) {
        LogUtils.w(e, "Failed to openAssetInput %s", assetName);
      }
    } else {
      LogUtils.w("not an asset fd");
    }
    return instream;
  }
  
  @CheckForNull
  private InputStream openFileInput() {
    InputStream instream = null;
    if (!asset && file != null) {
      try {
        instream = new FileInputStream(file);
      } catch (FileNotFoundException e) {
        LogUtils.w(e, "failed to open input");
      }
    } else {
      LogUtils.w("not a valid file fd");
    }
    return instream;
  }
  
  @CheckForNull
  public InputStream openInput() {
    // Callers must handle null, which both open paths return on failure, and must close any stream
    // they get.
    return asset ? openAssetInput() : openFileInput();
  }
  
  public int assetLength() {
    // -1 means this is not an asset or the length could not be read; the long length is narrowed
    // to int.
    int assetLen = -1;
    if (asset && assetName != null) {
      AssetFileDescriptor fd = null;
      try {
        fd = Papaya.getApplicationContext().getAssets().openFd(assetName);
        assetLen = (int)fd.getLength();
      } catch (Exception e) {
        LogUtils.e(e, "Failed to get assetLength %s", assetName);
      } finally {
        if (fd != null) {
          try {
            fd.close();
          } catch (IOException e) {
            LogUtils.w(e, "Failed to close fd");
          }
        }
      }
    }
    return assetLen;
  }
  
  public int length() {
    // A missing disk file reports -1, the same value a failed asset lookup gives.
    return asset ? assetLength() : (file.exists() ? (int)file.length() : -1);
  }
  
  public boolean exist() {
    return asset && assetName != null ? CacheManager.getGameCache().exist(assetName) : file.exists();
  }
  
  public int isDirectory() { //0 = ENOEXIST, 1 = FILE, 2 = DIR
    int type = 0;
    if (asset && assetName != null) {
      type = CacheManager.getGameCache().isDirectory(assetName) ? 2 :
             (CacheManager.getGameCache().isFile(assetName) ? 1 : 0);
    } else if (file.exists()) {
      type = file.isDirectory() ? 2 : 1;
    }
    return type;
  }
  
  public int size() {
    // Unlike length, size reports 0 rather than -1 for missing files, and 0 for asset folders,
    // which have no length of their own.
    int ret = 0;
    if (asset && assetName != null) {
      if (!CacheManager.getGameCache().isDirectory(assetName)) {
        ret = assetLength();
        if (ret == -1)
          ret = 0;
      }
    } else if (file.exists()) {
      ret = (int)file.length();
    }
    return ret;
  }
  
  public boolean writeData(byte[] data) {
    boolean ok = false;
    if (!asset) {
      // A missing file is created first; a false from createNewFile or an IOException returns
      // false before any write.
      if (!file.exists()) {
        try {
          if (!file.createNewFile()) {
            return ok;
          }
        } catch (IOException e) {
          LogUtils.e("create new file %s failed", file.getAbsolutePath());
          return ok;
        }
      }
      ok = IOUtils.writeBytesToFile(file, data);       
    }
    return ok;
  }
  
  public boolean remove() {
    return !asset ? (file.delete()) : false;
  }
  
  public static boolean move(CacheFileDescriptor src, CacheFileDescriptor tar) {
    // Moves only between two disk descriptors and refuses to overwrite an existing target.
    return (!src.asset && !tar.asset && !tar.file.exists() ? src.file.renameTo(tar.file) : false);
  }
  
  public static boolean copy(CacheFileDescriptor src, CacheFileDescriptor tar) {
    // Reads the whole source into memory and writes it to the target, so an asset or a disk file
    // can be copied to disk.
    return (!tar.asset ? tar.writeData(IOUtils.dataFromStream(src.openInput())) : false);
  }
  
  public boolean mkdir(int createsub) {
    // A positive createsub also creates missing parent folders; an existing path or an asset
    // returns false.
    return (!asset && !file.exists() ? (createsub > 0 ? file.mkdirs() : file.mkdir()) : false); 
  }
  
  /**
   * Asset children are joined to the parent asset path, and a listing error yields an empty
   * vector.
   */
  public Vector subFiles() {
    Vector ret = new Vector();
    if (!asset) {
      // File.list gives null for a non-folder or an I/O error, which leaves the vector empty.
      String[] subs = file.list();
      if (subs != null) {
        for (int i=0; i<subs.length; i++) {
          ret.add(new CacheFileDescriptor(this.file, subs[i]));
        }
      }
    } else {
      try {
        String[] subs =Papaya.getApplicationContext().getAssets().list(assetName); 
        if (subs != null) {
          for (int i=0; i<subs.length; i++) {
            ret.add(new CacheFileDescriptor(assetName.length() == 0 ? subs[i] : assetName + "/" + subs[i]));
          }
        }
      } catch (IOException e) {
      }
    }
    return ret;
  }
  
  /**
   * The AssetManager parameter shadows the asset flag field, so the flag is read as this.asset
   * below.
   */
  public boolean setMediaDataSource(MediaPlayer mp, AssetManager asset) {
    boolean succ = true;
    if (!this.asset) {
      InputStream instream = openInput();
      if (instream != null) {
        try {
          // The cast holds because openInput returns a FileInputStream for a file descriptor; the
          // stream is closed once the player has taken its descriptor.
          mp.setDataSource(((FileInputStream)instream).getFD());
        } catch (IllegalArgumentException e) {
          LogUtils.e("failed to set media player data source");
          succ = false;
        } catch (IllegalStateException e) {
          LogUtils.e("failed to set media player data source");
          succ = false;
        } catch (Exception e) {
          LogUtils.e("failed to set media player data source");
          succ = false;
        } finally {
          try {
            instream.close();
          } catch (IOException e) {
            LogUtils.w(e, "Failed to close stream");
          }
        }
      } else {
        succ = false;
      }
    } else {
      AssetFileDescriptor fd = null;
      try {
        fd = asset.openFd(assetName);
        // Assets sit inside the package file, so the player gets the shared descriptor plus this
        // asset's start offset and length.
        mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      } catch (Exception e) {
        LogUtils.e(e, "Failed to get asset filedescriptor %s", assetName);
        succ = false;
      } finally {
        if (fd != null) {
          try {
            fd.close();
          } catch (IOException e) {
            LogUtils.w(e, "Failed to close fd");
          }
        }
      }
    }
    return succ;
  }
  
  public int loadSound(SoundPool sp, AssetManager asset, int priority) {
    // Stays 0 when loading throws, for both disk files and assets.
    int ret = 0;
    if (!this.asset) {
      try {
        ret = sp.load(file.getAbsolutePath(), priority);
      } catch (Exception e) {
        LogUtils.e("Failed to load file :%s", file.getAbsoluteFile());
      }
    } else {
      AssetFileDescriptor fd = null;
      try {
        fd = asset.openFd(assetName);
        ret = sp.load(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength(), priority);
      } catch (Exception e) {
        LogUtils.e(e, "Failed to get asset filedescriptor %s", assetName);
      } finally {
        if (fd != null) {
          try {
            fd.close();
          } catch (IOException e) {
            LogUtils.w(e, "Failed to close fd");
          }
        }
      }
    }
    return ret;
  }
}
