// Stand-in for the platform: kinds of design metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
	Form, Entity
}
