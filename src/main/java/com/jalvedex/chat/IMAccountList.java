/*
 * Persists IM accounts as one flat list with four entries per account, in the order id, protocol,
 * username, password. saveToFile writes them in that order and loadFromFile reads them back in
 * steps of four, so the two must change together.
 */
package com.jalvedex.chat;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class IMAccountList extends ArrayList<IMCardList> {
  public IMAccountList() {}
  public void loadFromFile(String file) {
    clear();
    List data = (List) IOUtils.loadPotpStorage(file);
    if (data != null) {
      try {
        for (int i = 0; i < data.size(); i += 4) {
          IMCardList im = new IMCardList();
          im.imID = LangUtils.sgetInt(data, i);
          im.protocal = LangUtils.sgetInt(data, i + 1);
          im.username = (String) LangUtils.sget(data, i + 2);
          im.password = (String) LangUtils.sget(data, i + 3);
          add(im);
        }
      } catch (Exception e) {
        LogUtils.e(e, "Failed to load from " + file);
      }
    }
  }
  public void saveToFile(String file) {
    try {
      Vector values = new Vector();
      for (int i = 0; i < size(); i++) {
        IMCardList im = get(i);
        values.add(im.imID);
        values.add(im.protocal);
        values.add(im.username);
        values.add(im.password);
      }
      util.write(file, util.dumps(values));
    } catch (Exception e) {
      LogUtils.e(e, "Failed to save to " + file);
    }
  }
}
