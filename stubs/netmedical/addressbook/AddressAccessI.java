// Stand-in for the host's address-book access interface.
package netmedical.addressbook;

public interface AddressAccessI {
  // The entries that carry a physician number.
  AddressDTO[] RmiGetAddressesWithPhysNum();
}
