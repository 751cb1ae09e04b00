/*
 * Client for a Livy-style batch service over HTTP. It uploads local files into a server folder
 * keyed by a per-instance uuid, submits a Spark batch to /batches, polls its state, and deletes
 * both the batch and that folder. Calls share state through the uuid, through sessionId (set by
 * runJar, read by getstatus and EndLivy), and through two comma-terminated path lists that
 * uploadfile fills and the five-argument runJar reads. A usual order is constructor, uploadfile,
 * runJar, waitUntilEnd, EndLivy. Most failures come back as strings starting with "Error:" rather
 * than as exceptions.
 */
package com.quaralia.bigdata.livy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.utils.string.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * 发送livy请求到远程服务
 * </p>
 * 
 */
public class EpointLivyBatchUtil {
    private static Logger logger = Logger.getLogger(EpointLivyBatchUtil.class);
    /**
     * Random per instance and used as rootpath for uploads and for deletepath. setSessionInfo can
     * replace it to take over another instance's folder.
     */
    private String uuid;
    private String livyUrl;
    /**
     * Empty until runJar succeeds or setSessionInfo is called. getstatus and EndLivy build their
     * URLs from it.
     */
    private String sessionId = "";
    private String platform = "";
    /**
     * Fetched once at construction. If that request failed, it holds the "Error:" text returned by
     * getStaticPath.
     */
    private String fileStaticPath;

    /**
     * Construction makes an HTTP POST to the service, through getStaticPath.
     */
    public EpointLivyBatchUtil(String livyUrl) {

        this.uuid = UUID.randomUUID().toString();
        this.livyUrl = livyUrl;
        this.fileStaticPath = getStaticPath(livyUrl);
    }

    public EpointLivyBatchUtil(String livyUrl, String platform) {
        this.uuid = UUID.randomUUID().toString();
        this.livyUrl = livyUrl;
        this.platform = platform;
        this.fileStaticPath = getStaticPath(livyUrl);
    }

    /**
     * Produces the "sessionId:uuid" form that setSessionInfo reads back. For example, "12:ab-cd"
     * restores sessionId 12 and uuid ab-cd.
     */
    public String getSessionInfo() {
        return sessionId + ":" + uuid;
    }

    /**
     * The input must contain a colon. The uuid is the text between the first and second colons, so
     * a UUID, which has hyphens and no colons, round-trips unchanged.
     */
    public void setSessionInfo(String info) {
        if (info.startsWith("Context:")) {
            info = info.substring("Context:".length());
        }

        sessionId = info.split(":")[0];
        uuid = info.split(":")[1];
    }

    /**
     * Jar paths collected by uploadfile, each followed by a comma, for example
     * "file:/srv/tmp/x/a.jar,". They are read by the five-argument runJar.
     */
    private String fileNamesStr = "";

    /**
     * Non-jar paths collected the same way as fileNamesStr, later sent as the batch's files.
     */
    private String extFilesStr = "";

    /**
     * 上传jar包 上传失败返回错误信息 "Error:"
     * 
     * @param path
     *            上传文件路径 可以传文件或者文件夹
     * @return
     */
    public String uploadfile(String path) {
        String filePath = "";
        try {
            File fileOrFolder = new File(path);
            if (fileOrFolder.isDirectory()) {

                // Only regular files directly inside the folder are uploaded; subfolders are
                // skipped. The returned value is the result for the last file, or the first error,
                // after which no more files are uploaded.
                for (File file : fileOrFolder.listFiles()) {
                    if (file.isDirectory()) {
                        continue;
                    } else if (!filePath.startsWith("Error:")) {
                        filePath = uploadfile(file.getAbsolutePath());
                    }

                }

            } else {
                String filename = fileOrFolder.getName();
                // Every upload from this instance goes under rootpath=uuid, so all of them share
                // one server folder. The filename is URL-encoded for the query string.
                String url = livyUrl + "/tmpfile/upload-file?filename=" + URLEncoder.encode(filename, "UTF-8")
                        + "&rootpath=" + uuid;

                String ret = EpointLivyBatchUtil.upload(url, fileOrFolder);
                // The response must be a JSON object with a filepath key. Otherwise the cast or
                // the get throws, and the catch returns "Error:".
                Map<String, Object> v = (Map<String, Object>) JSON.parse(ret);

                // Records the file for a later runJar before returning the server path.
                getExternfilesJarInfo(fileOrFolder.getAbsolutePath(), filename, v.get("filepath").toString());

                return v.get("filepath").toString();
            }
        } catch (Exception e) {

            return "Error:" + e.getMessage();
        }

        return filePath;
    }

    /**
     * If the uploaded file is a jar containing the platform's packageinfo JSON, the entries of its
     * externfiles array are recorded as given, with no prefix, instead of the jar itself. If that
     * JSON has no externfiles array, nothing is recorded. A file that is not such a jar is
     * recorded as file:<server path>/<name>. Names ending in .jar go to fileNamesStr and all
     * others to extFilesStr.
     */
    private void getExternfilesJarInfo(String filePath, String fileName, String livyTempPath) {
        byte[] bytes = getContentInJar(filePath, configName());
        if (bytes != null) {
            List<String> arr = getExternfiles(new String(bytes));
            if (arr != null) {
                for (int i = 0; i < arr.size(); i++) {
                    // A name already listed bare, or as the last part of a listed path, is skipped.
                    if (!listed(arr.get(i))) {
                        if (arr.get(i).endsWith(".jar")) {
                            fileNamesStr += arr.get(i) + ",";
                        } else {
                            extFilesStr += arr.get(i) + ",";
                        }
                    }
                }
            }

        } else {
            if (!listed(fileName)) {
                if (fileName.endsWith(".jar")) {
                    // For example, server path /srv/tmp/u1 and name a.jar append
                    // "file:/srv/tmp/u1/a.jar,".
                    fileNamesStr += addPrefixPath(livyTempPath) + "/" + fileName + ",";
                } else {
                    extFilesStr += addPrefixPath(livyTempPath) + "/" + fileName + ",";
                }
            }
        }

    }

    /**
     * The leading comma lets the first entry match too. With fileNamesStr "file:/t/a.jar,", the
     * list is ",file:/t/a.jar,", so "a.jar" matches through "/a.jar,".
     */
    private boolean listed(String name) {
        String lists = "," + fileNamesStr + extFilesStr;
        return lists.contains("," + name + ",") || lists.contains("/" + name + ",");
    }

    /**
     * 异步提交任务 fileNames、extFiles中的jar包 已上传的jar包路径 如果已经uploadfile 这里可以传空数组
     * 本地文件前缀（"file:"） 异步提交，返回sessionId
     * 
     * @return
     */
    public String runJar(String rootFile, String[] fileNames, String[] extFiles, String classname,
            Map<String, String> conf, Map<String, Object> extInfo, List<String> args) {
        // The collected fileNamesStr and extFilesStr are not used here. Every element of the
        // caller's fileNames and extFiles arrays is rewritten in place to
        // file:<fileStaticPath>/<name>, with no check for an existing "file:" prefix.
        String fileUrl = livyUrl + "/batches";
        Map<String, Object> dtval = new HashMap<String, Object>(8);
        // The prefix is added unconditionally, so "/a/b.jar" becomes "file:/a/b.jar".
        rootFile = addPrefixPath(rootFile);
        for (int i = 0; i < fileNames.length; i++) {
            fileNames[i] = addPrefixPath(fileStaticPath) + "/" + fileNames[i];
        }

        for (int i = 0; i < extFiles.length; i++) {
            extFiles[i] = addPrefixPath(fileStaticPath) + "/" + extFiles[i];
        }

        dtval.put("file", rootFile);
        dtval.put("jars", fileNames);
        dtval.put("files", extFiles);
        dtval.put("className", classname);
        if (conf != null) {
            dtval.put("conf", conf);
        }
        if (extInfo != null) {
            // extInfo is merged after the fixed keys, so its entries named file, jars, files,
            // className or conf replace them. args is put last and wins over an extInfo entry of
            // that name.
            dtval.putAll(extInfo);
        }

        dtval.put("args", args);
        JSONObject json = new JSONObject(dtval);

        try {
            String ret = doPost(fileUrl, json.toString());
            Map<String, Object> v = (Map<String, Object>) JSON.parse(ret);

            // A response without an id is returned whole after "Error:", and sessionId keeps its
            // previous value.
            if (!v.containsKey("id")) {
                return "Error:" + ret;
            }

            sessionId = v.get("id").toString();
            return sessionId;
        } catch (Exception e) {

            return "Error:" + e.getMessage();
        }

    }

    /**
     * 异步提交任务 需要输入文件 包名 执行参数 conf 配置 extInfo 扩展信息
     * 
     * @return 返回sessionid 提交失败返回 Error:+提交失败信息
     */
    public String runJar(String rootFile, String classname, Map<String, String> conf, Map<String, Object> extInfo,
            List<String> args) {
        String fileUrl = livyUrl + "/batches";
        Map<String, Object> dtval = new HashMap<String, Object>(8);
        rootFile = addPrefixPath(rootFile);

        // Trims the trailing comma left by getExternfilesJarInfo on local copies, so the fields keep
        // collecting across calls. For example, "a.jar,b.jar," becomes "a.jar,b.jar".
        String fileNamesStr = this.fileNamesStr;
        String extFilesStr = this.extFilesStr;
        if (StringUtil.isNotBlank(fileNamesStr)) {
            fileNamesStr = fileNamesStr.substring(0, fileNamesStr.lastIndexOf(","));
        }
        if (StringUtil.isNotBlank(extFilesStr)) {
            extFilesStr = extFilesStr.substring(0, extFilesStr.lastIndexOf(","));
        }

        // Blank lists give empty arrays, so jars and files are sent as [] rather than as [""],
        // which is what "".split(",") would give.
        String[] fileNames = StringUtil.isBlank(fileNamesStr) ? new String[0] : fileNamesStr.split(",");
        String[] extFiles = StringUtil.isBlank(extFilesStr) ? new String[0] : extFilesStr.split(",");

        // Entries recorded from an upload already start with "file:" and are kept as they are.
        // Bare names, such as externfiles entries, are placed under the static path, so
        // "lib-1.0.jar" becomes "file:<fileStaticPath>/lib-1.0.jar".
        for (int i = 0; i < fileNames.length; i++) {
            if (!fileNames[i].startsWith("file:")) {
                fileNames[i] = addPrefixPath(fileStaticPath) + "/" + fileNames[i];
            }

        }

        for (int i = 0; i < extFiles.length; i++) {
            if (!extFiles[i].startsWith("file:")) {
                extFiles[i] = addPrefixPath(fileStaticPath) + "/" + extFiles[i];
            }

        }

        dtval.put("file", rootFile);
        dtval.put("jars", fileNames);
        dtval.put("files", extFiles);
        dtval.put("className", classname);
        if (conf != null) {
            dtval.put("conf", conf);
        }
        if (extInfo != null) {
            dtval.putAll(extInfo);
        }

        dtval.put("args", args);
        JSONObject json = new JSONObject(dtval);

        try {
            String ret = doPost(fileUrl, json.toString());
            Map<String, Object> v = (Map<String, Object>) JSON.parse(ret);

            if (!v.containsKey("id")) {
                return "Error:" + ret;
            }

            sessionId = v.get("id").toString();
            return sessionId;
        } catch (Exception e) {

            return "Error:" + e.getMessage();
        }

    }

    /**
     * Adds the prefix with no check. Callers decide when to skip it.
     */
    private String addPrefixPath(String path) {
        return "file:" + path;

    }

    /**
     * 获取livy任务状态
     * 
     * @return
     */
    public String getstatus() {
        // Returns the batch's state field, or "" when the body mentions "not found", or "Error:"
        // on failure. Before runJar, sessionId is empty and the URL ends in "/batches/".
        String msg = "";

        try {
            String url = livyUrl + "/batches/" + sessionId;

            String ret = doGet(url);
            if (ret.contains("not found")) {
                return msg;
            }

            Map<String, Object> v = (Map<String, Object>) JSON.parse(ret);

            // A body without a state field throws here, and the catch reports it as "Error:".
            msg = v.get("state").toString();

        } catch (Exception e) {
            msg = "Error:" + e.getMessage();

        }
        return msg;

    }

    /**
     * 阻塞至livy任务状态不再为running、starting
     * 
     * @return
     */
    public String waitUntilEnd() {
        // Polls every 100 ms. Any status other than running or starting ends the loop, including
        // "" and "Error:" messages. An interrupt ends the wait with "Error:" and keeps the thread
        // interrupted.
        while (true) {
            String status = getstatus();
            if ("running".equalsIgnoreCase(status) || "starting".equalsIgnoreCase(status)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return "Error:" + e.getMessage();
                }
                continue;
            }
            return status;
        }
    }

    /**
     * 结束当前livy session
     * 
     * @return
     */
    public String EndLivy() {
        // Deletes the batch first and then the upload folder. The result of deletepath is
        // discarded, and "OK" is followed by the DELETE response body. If the DELETE throws, the
        // folder is left in place.
        String msg;
        try {

            String livySessionUrl = livyUrl + "/batches/" + sessionId;
            String ret = doDelete(livySessionUrl);
            deletepath();
            msg = "OK" + ret;
        } catch (Exception e) {
            msg = "Error:" + e.getMessage();

        }
        return msg;
    }

    /**
     * 删除个人文件夹
     * 
     * @return
     */
    private String deletepath() {
        String msg = "";
        try {

            // Posts an empty body. Returns the status field, or the raw body when that field is
            // absent.
            String fileurl = livyUrl + "/tmpfile/deldir" + "?rootpath=" + uuid;
            String ret = doPost(fileurl, "");
            Map<String, Object> v = (Map<String, Object>) JSON.parse(ret);
            if (!v.containsKey("status")) {
                return ret;
            }
            msg = v.get("status").toString();

        } catch (Exception e) {
            msg = "Error:" + e.getMessage();

        }
        return msg;
    }

    /**
     * 获取该livyUrl服务的文件路径
     * 
     * @param livyUrl
     * @return
     */
    public static String getStaticPath(String livyUrl) {
        // Static, so the constructor can call it before the instance is set up. The filepath it
        // returns is the folder that bare names are resolved against in both runJar methods.
        String msg;
        try {
            String ret = EpointLivyBatchUtil.doPost(livyUrl + "/tmpfile/getstaticpath", "");

            Map<String, Object> v = (Map<String, Object>) JSON.parse(ret);

            msg = v.get("filepath").toString();

        } catch (Exception e) {
            msg = "Error:" + e.getMessage();

        }
        return msg;
    }

    /**
     * 上传文件至livy服务器
     * 
     * @param url
     * @param in
     * @return
     */
    private static String upload(String url, File in) {
        // Sends the file as multipart part "file". A failed request is printed and yields "", so
        // uploadfile has no filepath to read and returns an "Error:" message.
        String msg = "";
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {
            HttpPost httppost = new HttpPost(url);
            HttpEntity reqEntity = MultipartEntityBuilder.create().addPart("file", new FileBody(in)).build();
            httppost.setEntity(reqEntity);

            try (CloseableHttpResponse response = httpclient.execute(httppost)) {
                HttpEntity resEntity = response.getEntity();
                String responseEntityStr = "";
                if (resEntity != null) {
                    responseEntityStr = EntityUtils.toString(resEntity);
                }

                // Releases the entity's stream. With a null entity this does nothing.
                EntityUtils.consume(resEntity);

                msg = responseEntityStr;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                httpclient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return msg;
    }

    /**
     * 发送http delete请求
     * 
     * @param url
     * @return
     */
    private static String doDelete(String url) throws IOException {
        String msg = "";
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpDelete httpDelete = new HttpDelete(url);

        // Allows 35 s to connect or to lease a connection and 60 s between reads, the same as
        // doPost and doGet. Each call creates and closes its own client, so connections are never
        // reused between requests.
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(35000).setConnectionRequestTimeout(35000)
                .setSocketTimeout(60000).build();
        httpDelete.setConfig(requestConfig);
        httpDelete.setHeader("Content-type", "application/json");
        httpDelete.setHeader("DataEncoding", "UTF-8");
        CloseableHttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(httpDelete);
            HttpEntity entity = httpResponse.getEntity();

            msg = EntityUtils.toString(entity);

        } catch (IOException e) {
            throw e;
        } finally {
            try {
                if (httpResponse != null) {
                    httpResponse.close();
                }
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return msg;
    }

    /**
     * 发送http post请求
     * 
     * @param url
     * @param jsonStr
     * @return
     * @throws Exception
     */
    public static String doPost(String url, String jsonStr) throws Exception {
        CloseableHttpClient httpClient = HttpClients.createDefault();

        HttpPost httpPost = new HttpPost(url);
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(35000).setConnectionRequestTimeout(35000)
                .setSocketTimeout(60000).build();
        httpPost.setConfig(requestConfig);
        httpPost.setHeader("Content-type", "application/json");
        httpPost.setHeader("DataEncoding", "UTF-8");
        CloseableHttpResponse httpResponse = null;
        try {

            httpPost.setEntity(new StringEntity(jsonStr, "utf-8"));

            httpResponse = httpClient.execute(httpPost);
            HttpEntity entity = httpResponse.getEntity();

            // Returning inside try still runs finally, so the response and the client are closed
            // only after the body has been read into the string.
            return EntityUtils.toString(entity);
        } catch (IOException e) {

            // doPost, doGet and doDelete rethrow the IOException. upload prints it and returns "".
            throw e;

        } finally {
            try {
                if (httpResponse != null) {
                    httpResponse.close();
                }
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 发送http get请求
     * 
     * @param url
     * @return
     * @throws Exception
     */
    public static String doGet(String url) throws Exception {
        CloseableHttpClient httpClient = HttpClients.createDefault();

        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader("Content-type", "application/json");
        httpGet.setHeader("DataEncoding", "UTF-8");

        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(35000).setConnectionRequestTimeout(35000)
                .setSocketTimeout(60000).build();
        httpGet.setConfig(requestConfig);
        CloseableHttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(httpGet);
            HttpEntity entity = httpResponse.getEntity();
            return EntityUtils.toString(entity);
        } catch (IOException e) {

            throw e;

        } finally {
            try {
                if (httpResponse != null) {
                    httpResponse.close();
                }
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Scans the entries in order, stops at the first entry whose name matches, and returns its
     * bytes. Returns null when no entry matches or when the path cannot be opened as a jar. Bytes
     * are read 1000 at a time into a list of boxed values and then copied to an array.
     */
    private byte[] getContentInJar(String path, String fileName) {
        try (JarFile localJarFile = new JarFile(new File(path));) {
            for (Enumeration<JarEntry> entries = localJarFile.entries(); entries.hasMoreElements();) {
                JarEntry jarEntry = entries.nextElement();
                if (fileName.equals(jarEntry.getName())) {

                    InputStream in = localJarFile.getInputStream(jarEntry);
                    List<Byte> lst = new ArrayList<Byte>();
                    while (true) {
                        byte[] buffer = new byte[1000];
                        int count = in.read(buffer);
                        if (count < 0) {
                            break;
                        }
                        for (int i = 0; i < count; i++) {
                            lst.add(buffer[i]);
                        }
                    }

                    // 跳过UTF-8 BOM
                    int start = 0;
                    // Stripping the BOM keeps those bytes out of the text that getExternfiles
                    // parses as JSON.
                    if ((lst.get(0) & 0xFF) == 0xEF && (lst.get(1) & 0xFF) == 0xBB && (lst.get(2) & 0xFF) == 0xBF) {
                        start = 3;
                    }

                    int len = lst.size();
                    byte[] ret = new byte[len - start];
                    for (int i = start; i < len; i++) {
                        ret[i - start] = lst.get(i);
                    }

                    return ret;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * For example, platform "p1" reads packageinfo-p1.json, and a blank platform reads
     * packageinfo.json.
     */
    private String configName() {
        String name;
        if (StringUtils.isNotBlank(platform)) {
            name = String.format("packageinfo-%s.json", platform);
        } else {
            name = "packageinfo.json";
        }
        logger.info(String.format("读取[%s]文件", name));
        return name;
    }

    /**
     * An entry with exactly three parts separated by "*" becomes a jar name built from the second
     * and third parts, so "g*lib*1.0" becomes "lib-1.0.jar". Any other entry, such as
     * "conf/a.txt", is kept unchanged.
     */
    private List<String> getExternfiles(String content) {
        // Returns null when there is no externfiles array, and getExternfilesJarInfo then records
        // nothing.
        JSONArray arr = JSON.parseObject(content).getJSONArray("externfiles");
        if (null == arr) {
            return null;
        }

        List<String> lst = new ArrayList<String>();
        int len = arr.size();
        for (int i = 0; i < len; i++) {
            String pkg = arr.getString(i);
            String[] mvnPkginfos = pkg.split("\\*");
            if (mvnPkginfos.length == 3) {
                // 使用mvnPkginfos[1]-mvnPkginfos[2]命名.jar文件
                lst.add(mvnPkginfos[1] + "-" + mvnPkginfos[2] + ".jar");
            } else {
                lst.add(pkg);
            }

        }
        return lst;
    }

    /**
     * Runs an EpointLivyLauncher with the service URL and two fixed strings, then starts it with a
     * folder and a jar name. The URL, folder and jar can be overridden with the system properties
     * livy.url, livy.folder and livy.jar. The callback passed here does nothing.
     */
    public static void main(String[] args) throws Exception {

        EpointLivyLauncher launcher = new EpointLivyLauncher(System.getProperty("livy.url", "http://192.168.186.51:18998"),
                "hdp-2.6.2", "mytestname");
        launcher.start(System.getProperty("livy.folder", "E:\\newai\\code\\Plugins\\LivySparkLab_Data\\target"),
                System.getProperty("livy.jar", "LivySparkLab_Data-2.0.2.jar"),
                new EpointLivyHandle() {

                    @Override
                    public void customHandle(Integer sessionID) {
                    }
                });

    }

}
