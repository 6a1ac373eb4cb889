/*
 * Runs as a background thread that collects log lines, stores them in two files in the app's files
 * directory, and uploads them in blocks over HTTP. Callers add text with sendContent. Each loop
 * pass appends the queued text to log2, rotates log2 into log1 once log1 is gone, then reads the
 * next block of log1 and posts it. The count of sent lines is saved in shared preferences under
 * "log_line_num", so a restart resumes after the lines already sent. All loop steps run under the
 * static lock, and the sending and queue_done flags keep a new read or a file delete from starting
 * while a post is pending.
 */
package com.jy.gourdbaby;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.utils.PSNetwork;

public class LogSender extends Thread{
    
    private Context context;
    private static String log_file1;
    private static String log_file2;
    private BufferedReader reader;
    /**
     * Number of log1 lines confirmed sent. It is restored from prefs when log1 is opened and
     * advanced in onFinish.
     */
    private int line_num = 0;
    /**
     * log1 is deleted only when fileEnd (the reader reached end of file) and queue_done (the last
     * block's post has finished) are both true.
     */
    private boolean fileEnd = false;
    private boolean queue_done = true;
    /**
     * Seconds of the last log1 deletion. It starts at 0, so the first log1 is opened at once.
     */
    private long fileEndWait = 0;
    
    private static SharedPreferences prefs;
    
    /**
     * Units: SLEEP_TIME in milliseconds, FILE_END_INTERVAL in seconds, LOG_LIMIT_SIZE in bytes of
     * log2, BLOCK_SIZE in characters per block.
     */
    private static int SLEEP_TIME = 3000;
    private static int FILE_END_INTERVAL = 60;
    private static int LOG_LIMIT_SIZE = 5*1024*1024;
    private static int BLOCK_SIZE = 2048;
    
    private static Object lock = new Object();
    private static boolean sending = false;
    
    private static List<String> queue = Collections.synchronizedList(new ArrayList<String>());
    
    private static String content = "";
    private static int count = 0;
    private static String url = "";
    
    public LogSender(Context context) {
        this.context = context;
        // These are static fields, so each new instance resets the paths and prefs for all
        // instances.
        this.log_file1 = context.getFilesDir() + File.separator + "log1";
        this.log_file2 = context.getFilesDir() + File.separator + "log2";
        this.prefs = context.getSharedPreferences("gameConf", Context.MODE_PRIVATE);
    }
    
    @Override
    public void run() {
        while (true) {
            synchronized (lock) {
                try {
                    // The sleep happens while the lock is held. sendContent does not need the
                    // lock, because it only touches the synchronized queue.
                    Thread.sleep(SLEEP_TIME);
                    writeToLog();
                    check();
                    
                    // upload only over Wi-Fi, once a url is set and no request is pending
                    if(!PSNetwork.isLocalWiFiAvailable() || "".equals(url) || sending) {
                        continue;
                    }
                    readFromLog();
                    sendLog();
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Only sleep_time, block_size and file_end_interval are written to prefs. url and
     * log_limit_size are kept in memory only.
     */
    public void setParams(String url, int sleep_time, int file_end_interval, int block_size, int log_limit_size) {
        this.url = url;
        this.SLEEP_TIME = sleep_time;
        this.BLOCK_SIZE = block_size;
        this.FILE_END_INTERVAL = file_end_interval;
        this.LOG_LIMIT_SIZE = log_limit_size;
        
        prefs.edit().putInt("sleep_time", sleep_time).commit();
        prefs.edit().putInt("block_size", block_size).commit();
        prefs.edit().putInt("file_end_interval", file_end_interval).commit();
        
        System.out.println(url+SLEEP_TIME+BLOCK_SIZE+FILE_END_INTERVAL);
    }
    
    public static void sendContent(String str) {
        queue.add(str);
    }
    
    private void readFromLog() {
        content = "";
        count = 0;
        if(reader==null) {
            long current_time = System.currentTimeMillis()/1000;
            // With the default of 60, a log1 that appears 30 seconds after the last delete waits
            // another 30 seconds or more before it is opened.
            if((current_time-fileEndWait)>FILE_END_INTERVAL) {
                File file = new File(log_file1);
                if(file.exists()) {
                    try {
                        reader = new BufferedReader(new FileReader(file));
                        line_num = prefs.getInt("log_line_num", 0);
                        // skip the lines already sent
                        for(int i=line_num; i>0 && reader.readLine()!=null; i--);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        if(reader==null || fileEnd) {
            return;
        }
        
        // read lines until the block exceeds BLOCK_SIZE or the file ends
        StringBuffer temp = new StringBuffer();
        try{
            String str;
            while((str = reader.readLine()) != null) {
                temp.append(str).append("\r\n");
                count++;
                // The check runs after the append, so a block can go past BLOCK_SIZE by one line.
                // With 102-character lines and a size of 2048, 20 lines give 2040, and the 21st
                // gives 2142 and stops the block.
                if(temp.length()>BLOCK_SIZE) {
                    break;
                }
            }
            // str is null only when the loop ended at end of file. A break leaves it non-null.
            if(str==null) {
                fileEnd = true;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        
        if(count>0) {
            content = temp.toString();
            queue_done = false;
        }
        
    }
    
    /**
     * Drains the whole queue into one buffer and adds CRLF to any entry that lacks it.
     */
    private void writeToLog() {
        StringBuffer content = new StringBuffer();
        String temp;
        while(queue.size()>0) {
            temp = queue.remove(0);
            content.append(temp);
            if(!temp.endsWith("\r\n")) {
                content.append("\r\n");
            }
        }
        if(content.length()>0) {
            try {
                File file = new File(log_file2);
                // entries are dropped once log2 exceeds LOG_LIMIT_SIZE
                if(!file.exists() || file.length()<=LOG_LIMIT_SIZE) {
                    try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(log_file2, true)))) {
                        out.write(content.toString());
                        out.flush();
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Runs before every read, so log1 is replaced only after its last block has finished sending.
     */
    private void check() {
        if(fileEnd && queue_done) {
            try {
                if(reader!=null) {
                    reader.close();
                    reader = null;
                }
                File file = new File(log_file1);
                if(file.exists()) {
                    file.delete();
                    prefs.edit().putInt("log_line_num", 0).commit();
                }
                fileEnd = false;
                fileEndWait = System.currentTimeMillis()/1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // once log1 is gone, log2 becomes the file to send
        File file1 = new File(log_file1);
        File file2 = new File(log_file2);
        if(!file1.exists() && file2.exists()) {
            file2.renameTo(file1);
        }
    }
    
    private AsyncHttpResponseHandler _responseHandler = new AsyncHttpResponseHandler(){
        @Override
        public void onFinish() {
            // This also runs after a failure. That block was already put back on the queue by
            // onFailure, so it goes out again through log2 and not from log1.
            line_num += count;
            prefs.edit().putInt("log_line_num", line_num).commit();
            // The block is done only now, so no check() or read can run before the count is saved.
            sending = false;
            queue_done = true;
        }
        @Override
        public void onFailure(Throwable error) {
            // This reads the static content field, which the next readFromLog clears. That cannot
            // happen before this handler runs, because sending stays true until onFinish, which
            // runs after it, and blocks any new read.
            queue.add(content);
        }
    };
    
    private AsyncHttpClient client = new AsyncHttpClient();
    
    /**
     * When content is empty, nothing is posted and sending stays false, so the next pass can read
     * again. The request timeout is set to 5000 ms.
     */
    private void sendLog() {
        if(!"".equals(content)) {
            sending = true;
            RequestParams params = new RequestParams();
            params.put("content", content);
            client.setTimeout(5000);
            client.post(url, params, _responseHandler);
        }
    }
}
