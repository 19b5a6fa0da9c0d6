package com.alvarex.iplclient.model;

/**
 * 整理安装推荐信息
 * Class for organize information about recommendation of installing app */
public class InstallReferrer {
    /**
     * 安装推荐信息第一次被收到的时间
     * First time when receive install recommendation */
    private long receivedTimeMillis;

    /**
     * 安装到首次接收安装推荐信息的时间差
     * Time difference from install to first receive install recommendation */
    private long fromInstallToNowTimeMillis;

    /**
     * 安装推荐信息主内容
     * Main content of install recommendation.
     */
    private String referrer;

    /**
     * Nothing is validated: referrer may be null, and the gap may exceed receivedTimeMillis when
     * the install time was unknown.
     */
    public InstallReferrer(long receivedTimeMillis, long fromInstallToNowTimeMillis, String referrer) {
        this.receivedTimeMillis = receivedTimeMillis;
        this.fromInstallToNowTimeMillis = fromInstallToNowTimeMillis;
        this.referrer = referrer;
    }

    /**
     * Equals receivedTimeMillis minus the install time at creation; the setters do not keep the
     * two consistent.
     */
    public long getFromInstallToNowTimeMillis() {
        return fromInstallToNowTimeMillis;
    }

    public void setFromInstallToNowTimeMillis(long fromInstallToNowTimeMillis) {
        this.fromInstallToNowTimeMillis = fromInstallToNowTimeMillis;
    }

    public long getReceivedTimeMillis() {
        return receivedTimeMillis;
    }

    public void setReceivedTimeMillis(long receivedTimeMillis) {
        this.receivedTimeMillis = receivedTimeMillis;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

}
