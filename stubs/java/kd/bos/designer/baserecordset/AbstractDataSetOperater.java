// Stand-in for the platform: the preset-data operator of an entity (being written).
package kd.bos.designer.baserecordset;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class AbstractDataSetOperater implements IDataSetOperater {
	protected final String number;
	protected final JSONObject msg;

	public AbstractDataSetOperater(String number) {
		this(number, new JSONObject());
	}

	public AbstractDataSetOperater(String number, JSONObject msg) {
		this.number = number;
		this.msg = msg;
	}

	public List<Map<String, Object>> getExpDataSetSqlWithIds(List<String> ids) {
		throw new UnsupportedOperationException();
	}

	@Override
	public JSONObject expBaseData(String path) {
		throw new UnsupportedOperationException();
	}

	@Override
	public JSONObject impBaseData(String number, String path) {
		throw new UnsupportedOperationException();
	}

	@Override
	public JSONObject commitBaseDataToSvn() {
		throw new UnsupportedOperationException();
	}

	@Override
	public JSONObject deleteBaseDataFromSvnWithIds() {
		throw new UnsupportedOperationException();
	}
}
