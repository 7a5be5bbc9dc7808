/*
 * Describes a server by name, cluster ID, OM address, slot, server type and OM type, all held as
 * strings. Equality compares all six fields null-safely, and the hash is built from the first
 * five, so equal objects always share a hash.
 */
package com.welrivex.common.model;

import org.apache.commons.lang.StringUtils;

/**
 * 定义了服務器的信息
 * 
 *
 */
public class ServerInfo {
	String name = null;
	String clusterID  = null;
	String omIp = null;
	String slot = null;
	String serverType = null;
	String serverOmType = null;
	
	public ServerInfo(){
		
	}
	
	/**
	 * 完整构造方法
	 * @param name
	 * @param clusterID
	 * @param omIp
	 * @param slot
	 * @param serverType
	 * @param serverOmType
	 */
	public ServerInfo(String name, String clusterID, String omIp, String slot, 
	        String serverType, String serverOmType){
		// The six arguments are stored as given, in the order name, cluster ID, OM IP, slot,
		// server type, OM type. Because all of them are strings, two swapped arguments still
		// compile.
		this.name = name;
		this.clusterID = clusterID;
		this.omIp = omIp;
		this.slot = slot;
		this.serverType = serverType;	
		this.serverOmType = serverOmType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClusterID() {
		return clusterID;
	}

	public void setClusterID(String clusterID) {
		this.clusterID = clusterID;
	}

	public String getOmIp() {
		return omIp;
	}

	public void setOmIp(String omIp) {
		this.omIp = omIp;
	}

	public String getSlot() {
		return slot;
	}

	public void setSlot(String slot) {
		this.slot = slot;
	}

	public String getServerType() {
		return serverType;
	}

	public void setServerType(String serverType) {
		this.serverType = serverType;
	}

	public String getServerOmType() {
		return serverOmType;
	}

	public void setServerOmType(String serverOmType) {
		this.serverOmType = serverOmType;
	}
	
	@Override
	public boolean equals(Object obj){
		// Only ServerInfo instances, subclasses included, can compare equal.
		if(null != obj && obj instanceof ServerInfo){
			ServerInfo server = (ServerInfo)obj;
			// All six fields must match exactly; two null fields match.
			if(StringUtils.equals(this.name, server.getName())
					&& StringUtils.equals(this.clusterID, server.getClusterID())
					&& StringUtils.equals(this.omIp, server.getOmIp())
					&& StringUtils.equals(this.slot, server.getSlot())
					&& StringUtils.equals(this.serverType, server.getServerType())
					&& StringUtils.equals(this.serverOmType, server.getServerOmType())){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	@Override
	public String toString(){
		StringBuilder strServerInfo = new StringBuilder();
		// Fields are written in constructor order as key=value pairs joined by commas, and null
		// prints as "null".
		strServerInfo.append("name=" + this.name);
		strServerInfo.append(",clusterID=" + this.clusterID);
		strServerInfo.append(",omIp=" + this.omIp);
		strServerInfo.append(",slot=" + this.slot);
		strServerInfo.append(",serverType=" + this.serverType);
		strServerInfo.append(",serverOmType=" + this.serverOmType);
		return strServerInfo.toString();
	}
	
	@Override
    public int hashCode() {
        return getHashCode();
    }

    private int getHashCode() {
        // serverOmType is left out, so two servers that differ only in it collide but still
        // compare unequal. Null fields are skipped and the rest are joined with no separator: name
        // "a" with clusterID "bc" hashes like name "ab" with clusterID "c".
        String str = "@@";
        if (null != name) {
            str += name;
        }
        if (null != clusterID) {
            str += clusterID;
        }
        if (null != omIp) {
            str += omIp;
        }
        if (null != slot) {
            str += slot;
        }
        if (null != serverType) {
            str += serverType;
        }
        return str.hashCode();
    }
}
