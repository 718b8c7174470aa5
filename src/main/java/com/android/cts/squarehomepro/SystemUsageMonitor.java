/*
 * Static helpers that report system load as integer percentages: CPU use from the first line of
 * /proc/stat, memory from ActivityManager.MemoryInfo, and storage from the app's external files
 * directories, split by whether each one is removable. CPU readings depend on tick counters kept
 * between calls, so each new result covers the time since the previous sample, and calls within a
 * second reuse the cached value.
 */
package com.android.cts.squarehomepro;

public class SystemUsageMonitor
{
   private static long lastTotalTicks;
   private static long lastIdleTicks;
   private static long lastSampleTime;
   private static float cpuPercent;
   private static android.app.ActivityManager.MemoryInfo memoryInfo = new android.app.ActivityManager.MemoryInfo();

   public static int getCpuUsage()
   {
      // Because of Math.abs, a clock that moved back by less than a second also reuses the cache.
      long time = System.currentTimeMillis();
      // Reuse the last sample if it is less than a second old
      if (Math.abs(lastSampleTime - time) < 1000) {
         return (int) (cpuPercent * 100.0f + 0.5f);
      }
      // The timestamp is stored before reading, so a failed read still holds off new reads for a
      // second.
      lastSampleTime = time;
      try {
         java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream("/proc/stat")), 1000);
         String usage = reader.readLine();
         reader.close();
         // The line begins with "cpu" and two spaces, so splitting on single spaces leaves an
         // empty token at index 1; user, nice and system ticks sit at indexes 2 to 4 and idle at
         // 5.
         String[] parse = usage.split(" ");
         long curTotalTicks = Long.parseLong(parse[2]) + Long.parseLong(parse[3]) + Long.parseLong(parse[4]);
         long curIdleTicks = Long.parseLong(parse[5]);
         // Example: busy ticks up 300 and idle up 700 since the last sample give f = 300 / 1000 =
         // 0.3, returned as 30. On the first call the previous counts are zero, so the result
         // averages since boot; if no ticks passed, 0/0 is NaN, which the int cast turns into 0.
         float f = (float) (curTotalTicks - lastTotalTicks) / (curTotalTicks - lastTotalTicks + curIdleTicks - lastIdleTicks);
         cpuPercent = f;
         lastTotalTicks = curTotalTicks;
         lastIdleTicks = curIdleTicks;
         // Adding 0.5 before truncating rounds to the nearest integer, and the clamp keeps the
         // result within 0 to 100.
         return Math.max(0, Math.min(100, (int) (f * 100.0f + 0.5f)));
      }
      catch (java.io.IOException exception) {
         exception.printStackTrace();
      }
      return 0;
   }

   @android.annotation.SuppressLint({"NewApi"})
   public static int getMemoryUsage(android.content.Context context)
   {
      ((android.app.ActivityManager)context.getSystemService("activity")).getMemoryInfo(memoryInfo);
      long total = memoryInfo.totalMem;
      // Example: 4000 MB total with 1000 MB available gives 3000 * 100 / 4000 = 75; multiplying
      // before dividing keeps integer precision.
      return (int)((total - memoryInfo.availMem) * 100 / total);
   }

   public static int getExternalStorageUsage(android.content.Context context)
   {
      java.io.File[] paths = androidx.core.content.ContextCompat.getExternalFilesDirs(context, null);
      if (paths != null) {
         long totalSpace = 0;
         long freeSpace = 0;
         for (java.io.File path : paths) {
            // A path whose check or size query throws is skipped, so the other volumes still
            // count.
            try {
               if (android.os.Environment.isExternalStorageRemovable(path)) {
                  long pTotal = path.getTotalSpace();
                  totalSpace += pTotal;
                  long pFree = path.getFreeSpace();
                  freeSpace += pFree;
               }
            } catch (Exception e) {

            }
         }
         // Example: 64 GB total and 16 GB free give 100 - 25 = 75; truncating the free share
         // rounds usage up. With no removable volume found the method returns 0 instead of
         // dividing by zero.
         if (totalSpace > 0) {
            return 100 - (int) (freeSpace * 100 / totalSpace);
         }
      }
      return 0;
   }

   /**
    * Same sums as getExternalStorageUsage, but counting only volumes that are not removable.
    */
   public static int getInternalStorageUsage(android.content.Context context)
   {
      java.io.File[] paths = androidx.core.content.ContextCompat.getExternalFilesDirs(context, null);
      if (paths != null) {
         long totalSpace = 0;
         long freeSpace = 0;
         for(java.io.File path : paths) {
            try {
               if (!android.os.Environment.isExternalStorageRemovable(path)) {
                  long pTotal = path.getTotalSpace();
                  totalSpace += pTotal;
                  long pFree = path.getFreeSpace();
                  freeSpace += pFree;
               }
            } catch (Exception e) {

            }
         }
         if (totalSpace > 0) {
            return 100 - (int)(freeSpace * 100 / totalSpace);
         }
      }
      return 0;
   }
}
