package ixmeria.museum.belmerix.net.cn;

public class VersionCompare {
    /**
     * 比较两个版本号
     *
     * @param local    string;
     * @param download
     * @return True=<br> 软件网服务器版本号比较大,需要更新
     */
    public static boolean getState(String local, String download) {
        // Returns true when the download version is newer. "null" or an empty download string
        // means no update.
        boolean result = true;
        if (download.equals("null") || download.equals("")) {
            result = false;
        } else {
            String[] ss = local.split("\\.");
            String[] ns = download.split("\\.");
            int i = ns.length;
            if (i == 0) {
                if (Integer.valueOf(ss[0]) >= Integer.valueOf(download)) {
                    result = false;
                }
            } else {
                // Compares segment by segment over the download's parts, e.g. local "1.2.3" vs
                // "1.3" gives true at 2<3. A part that local lacks counts as 0, and every part
                // must be numeric.
                for (int j = 0; j < i; j++) {
                    int s = j < ss.length ? Integer.valueOf(ss[j]) : 0;
                    int n = Integer.valueOf(ns[j]);
                    if (s < n) {
                        return true;
                    }
                    // a higher local part means the local version is newer
                    if (s > n) {
                        return false;
                    }
                }
                // All compared parts equal means no update; extra local parts are ignored, e.g.
                // "1.2.1" vs "1.2" gives false.
                return false;
            }
        }
        return result;
    }

}
