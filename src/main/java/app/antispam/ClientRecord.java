/*
 * Carries a client's fingerprint hashes, IP, creation time and hit count. Equality and hashing use
 * only the two fingerprint hashes, so records that differ in IP or time still count as equal.
 */
package app.antispam;

class ClientRecord{
	public int fullHash=0;
	public int baseHash=0;
	/**
	 * Starts at 1 because a new record is itself the first hit.
	 */
	public int hitCount=1;
	public long timeAdded=0;
	public String ip="";
	
	
	
	public String toString() {
		return "ID: "+fullHash+" IP:"+ip+" Time-Added:"+timeAdded+" Hit-Counts:"+hitCount; 
	}

	@Override
	public int hashCode() {
		return  fullHash+baseHash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ClientRecord other = (ClientRecord) obj;
		if (fullHash != other.fullHash || baseHash != other.baseHash)
			return false;
		return true;
	}
	
	
	
	
}
