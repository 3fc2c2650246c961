package lorviren;

public interface MetainfoBuilder {
	long filesCount() throws Exception;
	long filesLength(long idx);
	String filesName(long idx);
	String name();
	long readFileAt(String name, Buffer buf, long off) throws Exception;
	String root();
}
