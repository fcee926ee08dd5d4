import javax.microedition.rms.RecordStore;

public final class SaveStore
{
	public SaveStore()
	{
	}

  private RecordStore recordStore;

  /**
   * open record store
   * @param name String
   * @throws Exception
   */
  public final void openStore(String name) throws Exception
  {
    // Any handle already open is closed first, so one instance holds at most one store.
    if(this.recordStore!=null)
    {
      this.recordStore.closeRecordStore();
    }
    // true creates the store if it does not exist yet.
    this.recordStore = RecordStore.openRecordStore(name,true);
  }

  /**
   * close record store
   */
  public final void closeStore()
  {
    try
    {
      if(this.recordStore!=null)
      {
        this.recordStore.closeRecordStore();
      }
      this.recordStore=null;
    }
    catch(Exception e){}
  }

  public final boolean hasRecord(int recordId)
    throws Exception
    {
      if(this.recordStore == null)
      {
        return false;
      }
      // RMS record IDs start at 1. Comparing against the record count assumes IDs 1..n are all
      // present, which holds only while no record has been deleted.
      if((recordId>0)&&(recordId<=recordStore.getNumRecords()))
      {
        return true;
      }else
      {
        return false;
      }
    }

  /**
   * Writes the array of bytes to the specified record, or adds a new record
   * if the specified one does not exist.
   * @param recordId int
   * @param data byte[]
   * @throws Exception
   */
  public final void writeRecord(int recordId ,byte[] data)
    throws Exception{ writeRecordRange(recordId,data,0,data.length);}

  /**
   * replaces the record data in the given record in the record store with the
   * given array of bytes, or adds a new record if the given one does not exist.
   * @param recordId int
   * @param data byte[]
   * @param offset int
   * @param length int
   * @throws Exception
   */
  public final void writeRecordRange(int recordId, byte[] data, int offset, int length)
    throws Exception
    {
      if(hasRecord(recordId))
      {
        updateRecord(recordId,data,offset,length);
      }else
      {
        addRecord(data,offset,length);
      }
    }

  /**
   * Adds a new record to the record store.
   * @param data byte[]
   * @param offset int
   * @param length int
   * @return int
   * @throws Exception
   */
  public final int addRecord(byte[] data, int offset, int length)
    throws Exception
  {
    // Returns -1 when no store is open.
    if(this.recordStore==null)return -1;
    // The new ID is predicted as count + 1, and the value RecordStore.addRecord returns is not
    // used. On an empty store this gives 1. The prediction holds under the same no-deletion rule
    // as hasRecord.
    int recordId=this.recordStore.getNumRecords();
    if(recordId<0)recordId=0;
    this.recordStore.addRecord(data, offset, length);
    return recordId+1;
  }

  /**
   * replaces the record data in the given record in the record store with the
   * given array of bytes.
   * @param recordId int
   * @param data byte[]
   * @param offset int
   * @param length int
   * @return boolean
   * @throws Exception
   */
  public final boolean updateRecord(int recordId,byte[] data, int offset, int length)
    throws Exception
  {
    // A null array or an ID below 1 returns false instead of reaching setRecord.
    if((this.recordStore!=null)&&(recordId > 0)&&(data!=null))
    {
      this.recordStore.setRecord(recordId, data, offset, length);
      return true;
    }else
    {
      return false;
    }
  }

  /**
   * Returns a copy of the data stored in the given record.
	 * @param recordId int
	 * @throws Exception
	 * @return byte[]
   */
  public final byte[] readRecord(int recordId)
    throws Exception
    {
      if(hasRecord(recordId))
      {
        return this.recordStore.getRecord(recordId);
      }else
      {
        return null;
      }
    }

  /**
	 * Returns the data stored in the given record as a String.
	 * @param recordId int
	 * @throws Exception
	 * @return String
   */
	public final String readString(int recordId)
		throws Exception
		{
			if(readRecord(recordId) == null)
			{
				return null;
			}else
			{
				// The bytes are decoded with the platform's default character encoding.
				return new String(readRecord(recordId));
			}
		}
}
