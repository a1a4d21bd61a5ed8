/*
 * Stand-in for the platform class kd.bos.dataentity.utils.StringUtils; it hands on to
 * org.apache.commons.lang3.StringUtils.
 */
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
