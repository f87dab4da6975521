/*
 * Stores a TreeNode in a form plugin's page cache as JSON and reads it back, so the tree survives
 * between requests of the same page. Each read deserializes a new copy, so changes to it persist
 * only if it is stored again.
 */
package kd.bos.designer.unittest;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.plugin.AbstractFormPlugin;

public class UTCacheHelper
{

  public static void setTreeNodeToPageCache(AbstractFormPlugin plugin, String cacheKey,
      TreeNode treeNode)
  {
    String json = SerializationUtils.toJsonString(treeNode);
    plugin.getPageCache().put(cacheKey, json);
  }

  public static TreeNode getTreeNodeFromPageCache(AbstractFormPlugin
      plugin, String cacheKey)
  {
    String json = plugin.getPageCache().get(cacheKey);
    TreeNode treeNode = null;
    // A missing or blank entry yields null.
    if (StringUtils.isNotBlank(json))
    {
      treeNode = SerializationUtils.fromJsonString(json, TreeNode.class);
    }

    return treeNode;
  }

  public static void removeTreeNodeInPageCache(AbstractFormPlugin plugin, String cacheKey)
  {
    plugin.getPageCache().remove(cacheKey);
  }
}
