/*
 * Wraps an optional asset name and opens it as a stream from an AssetManager, logging and
 * returning null instead of throwing when no name is set or opening fails.
 */
package com.jalvedex.utils;

import android.content.res.AssetManager;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.IOException;
import java.io.InputStream;

public class PPYFileDescriptor
{
  private String assetName = null;

  public PPYFileDescriptor(String assetName)
  {
    this.assetName = assetName;
  }

  @CheckForNull
  public InputStream openAssetInput(AssetManager manager)
  {
    if (this.assetName != null)
    {
      try
      {
        InputStream input = manager.open(this.assetName);
        return input;
      }
      catch (IOException e)
      {
        LogUtils.w(e, "Failed to openAssetInput %s", new Object[] { this.assetName });
        return null;
      }
    }
    LogUtils.w("not an asset fd");
    return null;
  }

  public InputStream openInput(AssetManager manager)
  {
    // Delegates straight to openAssetInput, so callers must handle its null result too.
    return openAssetInput(manager);
  }
}
