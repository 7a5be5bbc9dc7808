/*
 * Holds a host's address type, IPv4 and IPv6 addresses, port and name as plain strings, with no
 * checks when they are set. equals and hashCode key on the type, port, name and the one address
 * that the type selects, so the other address never affects equality. getCurrentIp picks that
 * address, and the hash is built through it, which keeps the hash in line with equals.
 */
package com.welrivex.common.model;

import com.welrivex.comm.util.DcmMsgUtil;

/**
 * 定义了主机的信息
 * 
 * 
 */
public class HostInfo {
    String type = null;
    String ipv4 = null;
    String ipv6 = null;
    String port = null;
    String name = null;
    
    public HostInfo(){
        
    }
    
    /**
     * 完整构造函数
     * @param type
     * @param ipv4
     * @param ipv6
     * @param port
     * @param name
     */
    public HostInfo(String type, String ipv4, String ipv6, String port, String name){
        this.type = type;
        this.ipv4 = ipv4;
        this.ipv6 = ipv6;
        this.port = port;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIpv4() {
        return ipv4;
    }

    public void setIpv4(String ipv4) {
        this.ipv4 = ipv4;
    }

    public String getIpv6() {
        return ipv6;
    }

    public void setIpv6(String ipv6) {
        this.ipv6 = ipv6;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        // 类型相同才可以比较
        if(null != obj && obj instanceof HostInfo){
            HostInfo hostInfo = (HostInfo)obj;
            // The type is trimmed before it is matched against DcmMsgUtil.IPV4 and IPV6, but the
            // type.equals that follows compares both types untrimmed. For an IPv4 host only type,
            // ipv4, port and name must match, and ipv6 may differ. Any other type makes the result
            // false.
            if (DcmMsgUtil.IPV4.equals(this.type.trim())) {
                return (this.type.equals(hostInfo.getType())
                        && this.ipv4.equals(hostInfo.getIpv4())
                        && this.port.equals(hostInfo.getPort())
                        && this.name.equals(hostInfo.getName()));
            } else if (DcmMsgUtil.IPV6.equals(this.type.trim())) {
                // Mirror of the IPv4 branch: ipv6 is compared and ipv4 is ignored.
                return (this.type.equals(hostInfo.getType())
                        && this.ipv6.equals(hostInfo.getIpv6())
                        && this.port.equals(hostInfo.getPort()) && this.name
                        .equals(hostInfo.getName()));
            } else {
                return false;
            }
        }else{
            return false;
        }
    }
    
    @Override
    public String toString() {
        
        StringBuilder strHostInfo = new StringBuilder();
        // Every field is written in the form type=...,ipv4=...,ipv6=...,port=...,name=..., with
        // null shown as the text "null".
        strHostInfo.append("type=" + this.type);
        strHostInfo.append(",ipv4=" + this.ipv4);
        strHostInfo.append(",ipv6=" + this.ipv6);
        strHostInfo.append(",port=" + this.port);
        strHostInfo.append(",name=" + this.name);
        return strHostInfo.toString();
    }
    
    /**
     * 根据主机的类型返回主机的ip地址
     * @return
     */
    public String getCurrentIp() {
        String strCurrentIp = null;
        // Unlike equals, this matches the type without trimming. A null type, or any value other
        // than the two constants, returns null.
        if (DcmMsgUtil.IPV4.equals(this.type)) {
            strCurrentIp = this.ipv4;
        } else if (DcmMsgUtil.IPV6.equals(this.type)) {
            strCurrentIp = this.ipv6;
        }
        return strCurrentIp;
    }

    @Override
    public int hashCode() {
        return getHashCode();
    }

    private int getHashCode() {
        // Only the address of the type, as getCurrentIp gives it, is in the hash, since equals
        // compares no other. Values are joined after "@@" with no separator and null fields are
        // skipped, so "ab"+"c" and "a"+"bc" collide, and null hashes like an empty string.
        String str = "@@";
        if (null != type) {
            str += type;
        }
        if (null != getCurrentIp()) {
            str += getCurrentIp();
        }
        if (null != port) {
            str += port;
        }
        if (null != name) {
            str += name;
        }
        return str.hashCode();
    }
    
}
